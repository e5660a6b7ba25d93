package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap
import com.dordetix.trichoscope.data.device.ConnectionState
import com.dordetix.trichoscope.data.device.Illumination
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShampooRecency
import com.dordetix.trichoscope.util.CaptureQuality
import com.dordetix.trichoscope.util.FocusHint

/**
 * State of the capture screen.
 */
data class CaptureUiState(
    val connection: ConnectionState = ConnectionState.Disconnected,
    val frame: Bitmap? = null,
    val quality: Int = 0,
    val fps: Int = 0,
    val wifi: ProbeWifiConnector.State = ProbeWifiConnector.State.Idle,
    val shots: Int = 0,
    val error: String? = null,
    /** Where the clinician should go next. */
    val current: Step = GuidedPath.first(null),
    val illumination: Illumination = Illumination.DEFAULT,
    /** The zones of the guided path. */
    val zones: List<ScalpZone> = GuidedPath.zones(null),
    /** How many shots have been taken at each step. */
    val shotCounts: Map<Step, Int> = emptyMap(),
    /** Which light modes lesion shots were taken under. */
    val lesionLights: Set<LightMode> = emptySet(),
    /** The shampoo answer; null until it is given. */
    val shampoo: ShampooRecency? = null,
    /** What the quality gate had to say about the last shot. */
    val doubtful: CaptureQuality? = null,
    /** Focus guidance, when there is any. */
    val focus: FocusHint? = null,
    /** Reference image for the retake overlay. */
    val reference: Bitmap? = null,
    val showReference: Boolean = false,
    /** What the clinician declared before the first shot. */
    val profile: AcquisitionProfile? = null,
    val client: String? = null,
    /** Where a retake comes back to. */
    val retake: Step? = null,
) {
    val live: Boolean get() = frame != null
    /**
     * Capture needs a live frame and a chosen client, and stops once the exam is full. For
     * example, at 48 shots canCapture is false even with a frame and a client.
     */
    val canCapture: Boolean get() = frame != null && client != null && !full
    /**
     * This is at least, not exactly, so any count of 48 or more counts as full.
     */
    val full: Boolean get() = shots >= CLICHES_PAR_SEANCE_MAX
    /**
     * One shot is enough here. finishBlocker and essentialsDone are separate checks and are not
     * part of this.
     */
    val canFinish: Boolean get() = shots > 0
    val zone: ScalpZone get() = current.zone
    /**
     * The role depends on the declared profile as well as the zone, so it can change when the
     * profile is set.
     */
    val role: ZoneRole get() = GuidedPath.role(zone, profile)

    /** How many shots were taken of this zone at this magnification. */
    fun count(zone: ScalpZone, view: Magnification): Int = shotCounts[Step(zone, view)] ?: 0

    /** Zones with every guided view taken — the progress mark. */
    val doneZones: Set<ScalpZone>
        get() = (zones + ScalpZone.LESION)
            .filter { z -> GuidedPath.VIEWS.all { count(z, it) > 0 } }
            .toSet()

    /** Zones with at least one shot. */
    val shotZones: Set<ScalpZone> get() = shotCounts.keys.map { it.zone }.toSet()

    /** Every target and control zone is done. */
    val essentialsDone: Boolean
        get() = zones
            .filter { GuidedPath.role(it, profile) in setOf(ZoneRole.TARGET, ZoneRole.CONTROL) }
            .all { it in doneZones }

    /**
     * The first thing that keeps the exam from being finished, or null.
     */
    val finishBlocker: FinishBlocker?
        get() = when {
            // Order matters because only the first blocker is reported. A missing shampoo answer
            // is named before any lesion light, even when both are missing.
            shampoo == null -> FinishBlocker.SHAMPOO
            // A lesion needs both a white and a violet shot.
            shotZones.contains(ScalpZone.LESION) && LightMode.WHITE !in lesionLights ->
                FinishBlocker.LESION_WHITE
            // White is checked before violet, so a lesion with neither light reports LESION_WHITE
            // first. With no lesion shots, neither lesion blocker applies.
            shotZones.contains(ScalpZone.LESION) && LightMode.VIOLET !in lesionLights ->
                FinishBlocker.LESION_VIOLET
            else -> null
        }

    /**
     * Whether to offer Wi‑Fi help: no live frame and not currently connecting.
     */
    val offersWifiHelp: Boolean
        get() = frame == null && connection !is ConnectionState.Connecting
}
