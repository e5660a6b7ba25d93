/*
 * Keeps the instant of the last pull as ISO-8601 text under one key in a Preferences DataStore.
 * lastPulledAt reads the current snapshot once, and record overwrites that key, so each call
 * replaces the previous marker.
 */
package com.dordetix.trichoscope.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dordetix.trichoscope.domain.usecase.ClientSyncWatermark
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Persiste le marqueur de synchronisation : l'horodatage du dernier pull, stocké au format
 * ISO-8601 dans un DataStore.
 */
@Singleton
class ClientSyncWatermarkStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : ClientSyncWatermark {

    /**
     * Returns null when nothing was recorded and when the stored text fails to parse, so a corrupt
     * value acts like a first sync.
     */
    override suspend fun lastPulledAt(): Instant? =
        context.syncDataStore.data.first()[KEY]?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }

    override suspend fun record(instant: Instant) {
        // ISO_INSTANT writes UTC text ending in Z, which Instant.parse reads back in lastPulledAt.
        context.syncDataStore.edit { it[KEY] = DateTimeFormatter.ISO_INSTANT.format(instant) }
    }

    private companion object {
        /**
         * Renaming this key makes lastPulledAt ignore markers already stored.
         */
        val KEY = stringPreferencesKey("last_pulled_at")
    }
}

/** DataStore de sync, qui porte le marqueur du dernier pull. */
internal val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "client_sync")
