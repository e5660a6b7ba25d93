package com.dordetix.trichoscope.data.device

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.PatternMatcher
import android.provider.Settings
import android.util.Log
import com.dordetix.trichoscope.data.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Connexion au réseau Wi-Fi de la sonde (SSID commençant par le préfixe des réglages), demandée
 * à Android par [ConnectivityManager.requestNetwork]. Le réseau obtenu n'est pas celui par défaut :
 * l'internet du téléphone reste actif, et [WifiTrichoscopeDevice] y lie sa socket via
 * [probeNetwork].
 */
@Singleton
class ProbeWifiConnector @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository,
) {
    sealed interface State {
        data object Idle : State
        data object Connecting : State
        data object Connected : State
        /** Demande refusée par l'utilisatrice, ou sonde introuvable. */
        data object Refused : State
        data class Unavailable(val reason: String) : State
    }

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Réseau de la sonde tant qu'il est tenu ; null sinon. */
    @Volatile
    var probeNetwork: Network? = null
        private set

    /** Rappel de la demande en cours : le désinscrire relâche le réseau. */
    private var request: ConnectivityManager.NetworkCallback? = null

    /**
     * Vrai tant qu'un réseau validé (avec un vrai accès internet) est joignable. Le réseau de la
     * sonde n'est jamais validé, il ne compte donc pas.
     */
    val internetAvailable: Flow<Boolean> = callbackFlow {
        val validated = ConcurrentHashMap.newKeySet<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    validated.add(network)
                } else {
                    validated.remove(network)
                }
                trySend(validated.isNotEmpty())
            }

            override fun onLost(network: Network) {
                validated.remove(network)
                trySend(validated.isNotEmpty())
            }
        }
        // Valeur initiale : le callback ne dit rien quand aucun réseau ne correspond.
        val active = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        trySend(active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /** La connexion directe (sans passer par les réglages) demande Android 10. */
    fun canConnectAutomatically(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Demande le réseau de la sonde ; Android propose le réseau trouvé à l'utilisatrice. */
    @Synchronized
    fun connect() {
        if (!canConnectAutomatically()) {
            _state.value = State.Unavailable("Connexion directe impossible sur cette version d'Android : passe par les réglages Wi-Fi.")
            return
        }
        release()
        val settings = settingsRepository.settings.value
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(settings.probeSsidPrefix, PatternMatcher.PATTERN_PREFIX))
            .apply { if (settings.probePassword.isNotEmpty()) setWpa2Passphrase(settings.probePassword) }
            .build()
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "réseau de la sonde obtenu")
                probeNetwork = network
                _state.value = State.Connected
            }

            override fun onUnavailable() {
                Log.i(TAG, "réseau de la sonde refusé ou introuvable")
                probeNetwork = null
                _state.value = State.Refused
            }

            override fun onLost(network: Network) {
                // La demande reste active : Android peut rendre le réseau, onAvailable suivra.
                if (network != probeNetwork) return
                probeNetwork = null
                _state.value = State.Unavailable("Réseau de la sonde perdu.")
            }
        }
        _state.value = State.Connecting
        try {
            connectivity.requestNetwork(networkRequest, callback)
            request = callback
        } catch (e: RuntimeException) {
            // SecurityException sans la permission, ou trop de demandes en cours.
            Log.w(TAG, "demande du réseau de la sonde impossible", e)
            _state.value = State.Unavailable(e.message ?: "Demande du réseau de la sonde impossible.")
        }
    }

    /** Relâche le réseau de la sonde : l'appareil revient à son propre réseau. */
    @Synchronized
    fun disconnect() {
        release()
        _state.value = State.Idle
    }

    private fun release() {
        val callback = request ?: return
        request = null
        probeNetwork = null
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }

    /** Ouvre le panneau Wi-Fi du système (la page des réglages Wi-Fi avant Android 10). */
    fun openWifiPanel() {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS
        try {
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private companion object {
        const val TAG = "ProbeWifi"
    }
}
