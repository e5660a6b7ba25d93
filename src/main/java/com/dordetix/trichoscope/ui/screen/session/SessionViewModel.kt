package com.dordetix.trichoscope.ui.screen.session

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.ui.screen.analysis.AnalysisModuleItem
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Suit l'envoi des clichés d'une séance de capture et relâche la sonde quand elle prive
 * l'appareil d'internet alors que des clichés attendent.
 */
@HiltViewModel
class SessionViewModel @Inject constructor(
    private val queue: AnalysisQueue,
    private val probeWifi: ProbeWifiConnector,
    settingsRepository: SettingsRepository,
    selectedClientStore: SelectedClientStore,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * La séance suivie vient de l'argument de navigation : sans elle, on suit la file entière,
     * et les clichés des séances d'avant s'y retrouvent.
     */
    private val seance: String? =
        savedStateHandle.get<String>(ARG_SESSION)?.takeIf { it.isNotBlank() }

    /** Taille max de la file vue jusqu'ici : sert à afficher « x / n ». */
    private val peak = MutableStateFlow(0)

    /** Vrai si la sonde était connectée au moment où elle a été relâchée. */
    private val probeReleased = MutableStateFlow(false)

    /** Nombre de clichés jetés à la main pendant la séance. */
    private val discarded = MutableStateFlow(0)

    /** Sonde REELLEMENT tenue : pas simplement demandée. */
    private val probeHeld = probeWifi.state.map { it is ProbeWifiConnector.State.Connected }

    init {
        viewModelScope.launch { queue.schedule(true) }
        // Sonde tenue sans internet alors que des clichés attendent : la relâcher pour que
        // l'appareil retrouve un réseau et puisse les envoyer.
        viewModelScope.launch {
            // collectLatest cancels the grace delay as soon as the condition turns false, so the
            // probe is kept if internet or an empty queue returns within it. distinctUntilChanged
            // keeps a falling pending count from restarting the timer while still blocked.
            combine(probeHeld, probeWifi.internetAvailable, queue.pendingCount) { held, net, pending ->
                held && !net && pending > 0
            }.distinctUntilChanged().collectLatest { bloque ->
                if (!bloque) return@collectLatest
                // Laisser au réseau le temps de revenir avant de relâcher la sonde.
                delay(OFFLINE_GRACE_MS)
                Log.i(TAG, "sonde relâchée : elle privait l'appareil d'internet")
                releaseProbe()
            }
        }
    }

    /**
     * Pairs are combined first because the typed combine overloads take at most five flows. The
     * SessionUiState arguments are positional, so their order matters.
     */
    val uiState: StateFlow<SessionUiState> = combine(
        queue.pending,
        combine(probeReleased, discarded) { released, jetees -> released to jetees },
        queue.workState,
        combine(selectedClientStore.selected, probeHeld) { client, held -> client to held },
        combine(probeWifi.internetAvailable, settingsRepository.settings) { net, settings -> net to settings.backendUrl },
    ) { file, (released, jetees), work, (client, held), (net, backendUrl) ->
        val aFaire = file.filter { seance == null || it.sessionId == seance }
        // Side effect inside the transform: peak only grows here and is reset only by
        // discardRemaining. Example: the queue goes 4, 3, 1 and n stays 4. Writing peak emits
        // nothing, since it is not a combined input.
        if (aFaire.size > peak.value) peak.value = aFaire.size
        SessionUiState(
            peak.value,
            aFaire.map { it.toShot() },
            jetees,
            released,
            held,
            net,
            backendUrl,
            work,
            client?.name?.takeIf { it.isNotBlank() },
            client?.id,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = SessionUiState(),
    )

    /**
     * Ferme la connexion Wi-Fi à la sonde et laisse l'appareil retrouver son propre internet.
     */
    fun releaseProbe() {
        // Read before disconnect() so probeReleased records whether the probe was held at the
        // moment of release.
        val tenait = probeWifi.state.value is ProbeWifiConnector.State.Connected
        probeWifi.disconnect()
        probeReleased.value = tenait
    }

    /** Relance les analyses en échec sans recapturer. */
    fun retryAnalyses() = viewModelScope.launch { queue.retryEverything() }

    /** Retire de la file les clichés qui restent à envoyer. */
    fun discardRemaining() = viewModelScope.launch {
        // Works on the last emitted snapshot, already filtered to this session, so only the shots
        // the screen showed are discarded.
        val aJeter = uiState.value.remaining
        if (aJeter.isEmpty()) return@launch
        // Cumulative over the session, so repeated discards add up.
        discarded.value += aJeter.size
        // Le « n » du « x / n » était la TAILLE MAX de la file vue : la série repart donc
        // sur ce qu'il reste, pas sur un chiffre mort.
        peak.value = 0
        queue.discard(aJeter.map { it.id })
    }

    /** Ouvre le panneau Wi-Fi du système. */
    fun openWifiSettings() {
        probeWifi.openWifiPanel()
    }

    /**
     * Unknown magnification and the default module are left out. Such a shot is labelled with its
     * zone alone.
     */
    private fun PendingAnalysisEntity.toShot() = SessionShot(
        id = id,
        label = listOfNotNull(
            ScalpZone.fromId(zone).label,
            Magnification.fromId(magnification)
                .takeIf { it != Magnification.UNKNOWN }
                ?.label
                ?.lowercase(),
            moduleLabelFor(moduleId).takeIf { moduleId != AnalysisModuleItem.DEFAULT.id },
        ).joinToString(" · "),
        attempts = attempts,
        failure = lastError,
    )

    companion object {
        // Must match the navigation argument key. A blank value means the whole queue is followed.
        const val ARG_SESSION = "session"

        private const val TAG = "Session"

        // Délai avant d'arrêter le partage de uiState une fois le dernier abonné parti.
        private const val STOP_TIMEOUT_MS = 5_000L

        /**
         * Délai avant de relâcher une sonde qui prive l'appareil d'internet.
         */
        private const val OFFLINE_GRACE_MS = 3_000L
    }
}
