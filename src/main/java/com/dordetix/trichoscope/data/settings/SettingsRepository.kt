/*
 * Stores the app preferences as string entries in a DataStore named "settings" and exposes them as
 * one StateFlow of AppSettings. Each setter cleans its input and writes a single key through put.
 * The DataStore then emits the new preferences, and the settings mapping turns them back into
 * AppSettings. Callers therefore see a change by collecting settings, not from the setter's
 * return. Missing or blank stored values fall back to defaults during that mapping.
 */
package com.dordetix.trichoscope.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dordetix.trichoscope.data.device.UavProtocol
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** DataStore des réglages. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Préférences de l'app : praticien, appareil, sonde et backend. */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    scope: CoroutineScope,
) {
    // Collection starts eagerly in the injected scope, so until the first read completes the value
    // is AppSettings() with its defaults. Host, backend URL and SSID prefix treat a blank stored
    // value like a missing one. The probe password falls back only when its key is absent, so a
    // stored empty password stays empty.
    val settings: StateFlow<AppSettings> = context.dataStore.data
        .map { prefs ->
            AppSettings(
                practitioner = prefs[KEY_PRACTITIONER].orEmpty(),
                deviceHost = prefs[KEY_DEVICE_HOST]?.takeIf { it.isNotBlank() } ?: UavProtocol.DEFAULT_HOST,
                backendUrl = prefs[KEY_BACKEND_URL]?.takeIf { it.isNotBlank() } ?: AppSettings.DEFAULT_BACKEND_URL,
                deviceToken = prefs[KEY_DEVICE_TOKEN].orEmpty(),
                probeSsidPrefix = prefs[KEY_PROBE_SSID]?.takeIf { it.isNotBlank() } ?: AppSettings.DEFAULT_PROBE_SSID_PREFIX,
                probePassword = prefs[KEY_PROBE_PASSWORD] ?: AppSettings.DEFAULT_PROBE_PASSWORD,
                institutName = prefs[KEY_INSTITUT_NAME].orEmpty(),
                institutNote = prefs[KEY_INSTITUT_NOTE].orEmpty(),
                title = prefs[KEY_TITLE].orEmpty(),
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, AppSettings())

    suspend fun setPractitioner(value: String) = put(KEY_PRACTITIONER, value.trim())

    suspend fun setInstitutName(value: String) = put(KEY_INSTITUT_NAME, value.trim())

    suspend fun setInstitutNote(value: String) = put(KEY_INSTITUT_NOTE, value.trim())

    suspend fun setTitle(value: String) = put(KEY_TITLE, value.trim())

    // A blank host is stored as the default host rather than as an empty string.
    suspend fun setDeviceHost(value: String) =
        put(KEY_DEVICE_HOST, value.trim().ifBlank { UavProtocol.DEFAULT_HOST })

    suspend fun setBackendUrl(value: String) {
        // Un slash final n'est ajouté qu'à une URL non vide.
        val url = value.trim().let { if (it.isBlank() || it.endsWith("/")) it else "$it/" }
        put(KEY_BACKEND_URL, url.ifBlank { AppSettings.DEFAULT_BACKEND_URL })
    }

    suspend fun setDeviceToken(value: String) = put(KEY_DEVICE_TOKEN, value.trim())

    suspend fun setProbeSsidPrefix(value: String) =
        put(KEY_PROBE_SSID, value.trim().ifBlank { AppSettings.DEFAULT_PROBE_SSID_PREFIX })

    // Unlike the other setters, the password is stored untrimmed, so surrounding spaces are kept.
    suspend fun setProbePassword(value: String) = put(KEY_PROBE_PASSWORD, value)

    // Each call runs its own edit, so updating several fields means several writes, and settings
    // may emit between them.
    private suspend fun put(key: Preferences.Key<String>, value: String) {
        context.dataStore.edit { it[key] = value }
    }

    // These key names are what is stored on disk; renaming one leaves values saved under the old
    // name unread.
    private companion object {
        val KEY_PRACTITIONER = stringPreferencesKey("practitioner")
        val KEY_DEVICE_HOST = stringPreferencesKey("device_host")
        val KEY_BACKEND_URL = stringPreferencesKey("backend_url")
        val KEY_DEVICE_TOKEN = stringPreferencesKey("device_token")
        val KEY_PROBE_SSID = stringPreferencesKey("probe_ssid_prefix")
        val KEY_PROBE_PASSWORD = stringPreferencesKey("probe_password")
        val KEY_INSTITUT_NAME = stringPreferencesKey("institut_name")
        val KEY_INSTITUT_NOTE = stringPreferencesKey("institut_note")
        val KEY_TITLE = stringPreferencesKey("title")
    }
}
