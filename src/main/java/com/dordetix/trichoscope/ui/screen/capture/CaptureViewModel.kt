package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.device.Illumination
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.data.device.TrichoscopeDevice
import com.dordetix.trichoscope.data.device.toIllumination
import com.dordetix.trichoscope.data.device.toLightMode
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShampooRecency
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore
import com.dordetix.trichoscope.util.CaptureQuality
import com.dordetix.trichoscope.util.CaptureQualityChecker
import com.dordetix.trichoscope.util.FocusHint
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plafond de clichés par séance. */
const val CLICHES_PAR_SEANCE_MAX: Int = 48

@HiltViewModel
class CaptureViewModel @Inject constructor(
    private val device: TrichoscopeDevice,
    private val probeWifi: ProbeWifiConnector,
    private val queue: AnalysisQueue,
    private val imageStore: CapturedImageStore,
    private val selectedClientStore: SelectedClientStore,
    private val qualityChecker: CaptureQualityChecker,
    private val reportRepository: AnalysisReportRepository,
) : ViewModel() {

    /**
     * Intermediate bundle of session progress, needed because of the combine arity limit.
     */
    private data class Serie(
        val shots: Int,
        val current: Step,
        val counts: Map<Step, Int>,
        val lesionLights: Set<LightMode>,
        val profile: AcquisitionProfile?,
        val client: Client?,
        val shampoo: ShampooRecency?,
    )

    /**
     * Intermediate bundle of error and probe settings, for the same reason.
     */
    private data class Reglages(
        val message: String?,
        val light: Illumination,
        val focus: FocusHint?,
        val retake: Step?,
    )

    private data class DoubtfulShot(
        val bitmap: Bitmap,
        val quality: CaptureQuality,
        val moduleId: String,
    )

    /** Instant de la dernière mesure de netteté. */
    private var derniereMesure = 0L

    private val latestFrame = MutableStateFlow<Pair<Bitmap, Int>?>(null)
    private val fps = MutableStateFlow(0)
    private val error = MutableStateFlow<String?>(null)

    /** Pas courant du parcours guidé (zone × grossissement). */
    private val step = MutableStateFlow(GuidedPath.first(selectedClientStore.profile.value))

    private val illumination = MutableStateFlow(Illumination.DEFAULT)
    private val lastShot = MutableStateFlow<Step?>(null)
    private val doubtful = MutableStateFlow<DoubtfulShot?>(null)

    private val focus = MutableStateFlow<FocusHint?>(null)

    /** Affichage de la photo de référence. */
    private val showReference = MutableStateFlow(false)

    private val reference: StateFlow<Bitmap?> = combine(
        selectedClientStore.selected,
        step,
    ) { fiche, pas -> CibleRepere(fiche?.id, pas.zone, pas.view) }
        .flatMapLatest { (clientId, zoneChoisie, vue) ->
            // Without a client, a single null is emitted so any previous reference is cleared.
            clientId?.let { reportRepository.getAllForClient(it).map { rapports -> referenceUri(rapports, zoneChoisie, vue) } }
                ?: flowOf(null)
        }
        .distinctUntilChanged()
        .map { uri -> imageStore.load(uri) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /** Cible d'une photo de référence : cliente, zone et grossissement. */
    private data class CibleRepere(
        val clientId: String?,
        val zone: ScalpZone,
        val vue: Magnification,
    )

    /**
     * URI de la capture la plus récente d'un client sur une zone précise.
     * Null tant qu'aucune photo n'existe.
     */
    private fun referenceUri(rapports: List<AnalysisReport>, zoneChoisie: ScalpZone, vue: Magnification): String? =
        // Reports are scanned newest first; the first one that yields a URI for the zone wins.
        // Reports without a capture there are skipped.
        rapports
            .sortedByDescending { it.capturedAt }
            .firstNotNullOfOrNull { rapport ->
                val captures = rapport.allCaptures.filter { it.zone == zoneChoisie }
                // Vue CLOSE : dernière capture de la zone dans le rapport ; sinon la première.
                if (vue == Magnification.CLOSE) {
                    captures.lastOrNull()
                } else {
                    captures.firstOrNull()
                }?.imageUri
            }

    /** Photos déjà enregistrées pour la séance en cours. */
    private val sessionShots: Flow<List<PendingAnalysisEntity>> =
        combine(queue.pending, selectedClientStore.sessionId) { pending, sessionId ->
            when (sessionId) {
                // With no session there are no shots.
                null -> emptyList()
                else -> pending.filter { it.sessionId == sessionId }
            }
        }

    /** Déclencheur du flux : +1 à chaque nouvelle tentative (bouton « Réessayer »). */
    private val streamAttempt = MutableStateFlow(0)

    /**
     * The typed combine overloads take at most five flows, so the sources are grouped into Triples
     * and private data classes first.
     */
    val uiState: StateFlow<CaptureUiState> = combine(
        combine(
            device.connectionState,
            latestFrame,
            fps,
        ) { connection, frame, fps -> Triple(connection, frame, fps) },
        probeWifi.state,
        combine(
            sessionShots,
            step,
            selectedClientStore.profile,
            selectedClientStore.selected,
            selectedClientStore.shampoo,
        ) { shots, current, profile, client, shampoo ->
            Serie(
                shots = shots.size,
                current = current,
                counts = shots.groupingBy { it.step() }.eachCount(),
                lesionLights = shots.filter { it.zone == ScalpZone.LESION.id }
                    .map { LightMode.fromId(it.light) }
                    .toSet(),
                profile = profile,
                client = client,
                shampoo = shampoo,
            )
        },
        combine(error, illumination, focus, lastShot) { msg, light, focus, retake ->
            Reglages(msg, light, focus, retake)
        },
        combine(doubtful, reference, showReference) { doubtfulShot, ref, shown -> Triple(doubtfulShot, ref, shown) },
    ) { (connection, frame, fps), wifi, serie, reglages, (doubtfulShot, ref, shown) ->
        CaptureUiState(
            connection = connection,
            frame = frame?.first,
            // With no live frame, its paired Int falls back to 0.
            quality = frame?.second ?: 0,
            fps = fps,
            wifi = wifi,
            shots = serie.shots,
            error = reglages.message,
            current = serie.current,
            illumination = reglages.light,
            zones = GuidedPath.zones(serie.profile),
            shotCounts = serie.counts,
            lesionLights = serie.lesionLights,
            shampoo = serie.shampoo,
            doubtful = doubtfulShot?.quality,
            focus = reglages.focus,
            reference = ref,
            // l'affichage n'a de sens que si une trame est disponible
            showReference = shown && ref != null,
            profile = serie.profile,
            client = serie.client?.name,
            retake = reglages.retake,
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), CaptureUiState())

    init {
        viewModelScope.launch {
            // Le parcours guidé repart de la première zone du profil choisi qui a encore une vue à
            // prendre. Only the first emission of sessionShots is read, so shots taken later do
            // not change the step until the profile emits again.
            selectedClientStore.profile.collect { profile ->
                val faites = sessionShots.first().steps()
                val zone = GuidedPath.zones(profile).firstOrNull { z -> GuidedPath.VIEWS.any { Step(z, it) !in faites } }
                    ?: GuidedPath.zones(profile).first()
                step.value = GuidedPath.startOf(zone, faites)
            }
        }
        viewModelScope.launch {
            // Each increment of streamAttempt cancels the running collectFrames and starts a new
            // one, so only one stream is ever collected.
            streamAttempt.collectLatest { attempt ->
                // The first attempt starts at once; every later one waits for the previous socket
                // to close.
                if (attempt > 0) delay(RESTART_GRACE_MS)
                try {
                    collectFrames()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a restart from collectLatest or the end of
                    // the ViewModel scope still stops this coroutine instead of being shown as an
                    // error.
                    throw e
                } catch (t: Throwable) {
                    latestFrame.value = null
                    fps.value = 0
                    error.value = t.message
                }
            }
        }
        viewModelScope.launch {
            // Relance le flux quand la connexion au réseau de la sonde change.
            probeWifi.state
                .map { it is ProbeWifiConnector.State.Connected }
                .distinctUntilChanged()
                .drop(1)
                .collect { connected -> if (connected) retry() }
        }
    }

    private suspend fun collectFrames() {
        // fréquence d'images : décomptée sur une fenêtre de FPS_WINDOW_MS.
        var fenetre = System.currentTimeMillis()
        var trames = 0
        device.frames().collect { frame ->
            // The preview updates on every frame; only the focus measure below is throttled.
            latestFrame.value = frame.bitmap to frame.quality
            val instant = System.currentTimeMillis()
            // derniereMesure starts at 0 and is kept across stream attempts, so the very first
            // frame is always measured. After that, at most one focus measure runs every
            // FOCUS_PERIOD_MS, off the main thread.
            if (instant - derniereMesure >= FOCUS_PERIOD_MS) {
                derniereMesure = instant
                focus.value = withContext(Dispatchers.Default) { qualityChecker.measure(frame.bitmap).focus }
            }
            trames++
            val now = System.currentTimeMillis()
            if (now - fenetre >= FPS_WINDOW_MS) {
                // Multiplying by 1000 before dividing keeps integer precision: 31 frames over
                // 1,033 ms gives 31000 / 1033 = 30. The divisor is at least FPS_WINDOW_MS here, so
                // it is never zero.
                fps.value = (trames * 1000L / (now - fenetre)).toInt()
                fenetre = now
                trames = 0
            }
        }
    }

    fun toggleReference() {
        showReference.value = !showReference.value
    }

    /** Tentatives de capture déclenchées par le boîtier physique. */
    val shutterPresses: Flow<Unit> = device.shutterPresses

    fun retry() {
        latestFrame.value = null
        focus.value = null
        fps.value = 0
        // Clearing first keeps the previous stream's frame, fps and focus from showing while the
        // new attempt connects.
        streamAttempt.value += 1
    }

    /** Démarre une tentative de connexion Wi‑Fi à la sonde, le plus automatique possible. */
    fun connectToProbe() {
        // Connects directly when allowed; otherwise it falls back to the system Wi‑Fi panel.
        if (probeWifi.canConnectAutomatically()) probeWifi.connect() else probeWifi.openWifiPanel()
    }

    /** Ouvre le panneau Wi‑Fi. */
    fun openWifiSettings() {
        probeWifi.openWifiPanel()
    }

    /** Passe au prochain réglage d'éclairage. */
    fun cycleIllumination() {
        viewModelScope.launch {
            // The next setting is computed from the last applied value. Rapid taps issued before a
            // setting is applied can request the same target.
            val target = illumination.value.next()
            val applied = device.setIllumination(target)
            // Ne mémorise le réglage que s'il est réellement appliqué à la sonde.
            if (applied) illumination.value = target
        }
    }

    /** Sélectionne le profil d'acquisition du cuir chevelu. */
    fun selectProfile(value: AcquisitionProfile) {
        selectedClientStore.selectProfile(value)
    }

    /** Choisit la zone à acquérir. */
    fun selectZone(value: ScalpZone) {
        viewModelScope.launch {
            val shots = sessionShots.first()
            step.value = GuidedPath.startOf(value, shots.steps())
        }
    }

    /** Prépare une série directe sur une lésion à un éclairage précis. */
    fun prepareLesion(light: LightMode) {
        // A light with no illumination mapping does nothing.
        val target = light.toIllumination() ?: return
        viewModelScope.launch {
            if (device.setIllumination(target)) illumination.value = target
            val shots = sessionShots.first()
            // The lesion step is selected even if the probe refused the illumination.
            step.value = GuidedPath.startOf(ScalpZone.LESION, shots.steps())
        }
    }

    /** Revient au pas de la dernière prise pour la refaire. */
    fun retake() {
        val shot = lastShot.value ?: return
        // lastShot is cleared, so a second retake does nothing until another photo is saved.
        step.value = shot
        lastShot.value = null
    }

    fun selectShampoo(value: ShampooRecency) {
        selectedClientStore.selectShampoo(value)
    }

    /**
     * Capture l'image en cours pour un module donné.
     * @param moduleId identifiant du module cible.
     */
    fun capture(moduleId: String) {
        // Without a frame or a selected client, the capture is silently ignored.
        val bitmap = latestFrame.value?.first ?: return
        val clientId = selectedClientStore.selected.value?.id
        if (clientId.isNullOrBlank()) return
        viewModelScope.launch {
            // The quality measure runs off the main thread.
            val mesure = withContext(Dispatchers.Default) { qualityChecker.measure(bitmap) }
            qualityChecker.logShot(mesure)
            val quality = mesure.verdict
            if (quality != CaptureQuality.GOOD) {
                // Une photo douteuse n'est enregistrée qu'après confirmation.
                doubtful.value = DoubtfulShot(bitmap, quality, moduleId)
                return@launch
            }
            retain(bitmap, clientId, moduleId)
        }
    }

    /** Confirme l'enregistrement d'une photo signalée comme douteuse. */
    fun keepDoubtful() {
        val shot = doubtful.value ?: return
        val clientId = selectedClientStore.selected.value?.id ?: return
        // Cleared synchronously before the launch, so a second tap finds no pending shot and
        // returns without saving the photo twice.
        doubtful.value = null
        viewModelScope.launch { retain(shot.bitmap, clientId, shot.moduleId) }
    }

    fun discardDoubtful() {
        doubtful.value = null
    }

    private suspend fun retain(bitmap: Bitmap, clientId: String, moduleId: String) {
        // The step is read when the photo is saved. A confirmed doubtful shot is therefore filed
        // under the step that is current at confirmation.
        val shot = step.value
        val uri = imageStore.persist(bitmap)
        if (uri == null) {
            error.value = "Enregistrement de la photo impossible."
            return
        }
        // A session is opened only once a photo has actually been persisted.
        val sessionId = selectedClientStore.currentOrNewSessionId()
        queue.enqueue(
            clientId,
            sessionId,
            moduleId,
            shot.zone,
            uri,
            illumination.value.toLightMode(),
            shot.view,
            selectedClientStore.profile.value,
            selectedClientStore.shampoo.value,
        )
        error.value = null
        // Remembers the saved step so retake() can return to it.
        lastShot.value = shot
        // Une fois le pas courant complété, le sélecteur bascule sur le suivant.
        val faites = sessionShots.first().steps() + shot
        // When there is no next step, the selector stays on the current one.
        GuidedPath.next(shot, selectedClientStore.profile.value, faites)?.let { step.value = it }
    }

    private fun PendingAnalysisEntity.step() =
        Step(ScalpZone.fromId(zone), Magnification.fromId(magnification))

    private fun List<PendingAnalysisEntity>.steps() = map { it.step() }.toSet()

    /** Clôt la séance en cours et renvoie son identifiant. */
    suspend fun finishSession(): String? {
        val sessionId = selectedClientStore.sessionId.value
        // The profile and shampoo are stamped only when a session exists. Ending the session and
        // resetting the path happen in every case, and null is returned when no session was open.
        if (sessionId != null) {
            // Le profil et le lavage sont figés sur la séance.
            queue.stampSession(
                sessionId,
                selectedClientStore.profile.value,
                selectedClientStore.shampoo.value,
            )
        }
        selectedClientStore.endSession()
        step.value = GuidedPath.first(selectedClientStore.profile.value)
        return sessionId
    }

    fun dismissError() {
        error.value = null
    }

    private companion object {
        /** Fenêtre de mesure de la fréquence d'images, en millisecondes. */
        const val FPS_WINDOW_MS = 1_000L

        /** Intervalle de mise à jour de la mesure de mise au point. */
        const val FOCUS_PERIOD_MS = 500L

        const val RESTART_GRACE_MS = 400L

        const val STOP_TIMEOUT_MS = 5_000L
    }
}

/**
 * Clôt la séance et remonte son identifiant à l'écran appelant.
 */
internal suspend fun finishSessionAndNotify(viewModel: CaptureViewModel, onFinish: (String?) -> Unit) {
    // If finishSession throws, onFinish is never called.
    onFinish(viewModel.finishSession())
}
