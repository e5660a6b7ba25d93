package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

/**
 * Parcours guidé : pour chaque zone, vue d'ensemble puis gros plan, dans un ordre fixe.
 *
 * Ordre par défaut : Frontal → Apex → Temporal D → Temporal G → Occipital (contrôle) →
 * Vertex. Avec un profil, les zones ciblées passent en tête, suivies du contrôle
 * occipital puis du reste. La zone lésionnelle termine le parcours une fois ses vues prises.
 */
object GuidedPath {
    val DEFAULT_ZONES = listOf(
        ScalpZone.FRONTAL, ScalpZone.APEX,
        ScalpZone.TEMPORAL_RIGHT, ScalpZone.TEMPORAL_LEFT,
        ScalpZone.OCCIPITAL, ScalpZone.VERTEX,
    )

    /** Ordre des zones pour ce profil : ciblées → contrôle (occipital) → le reste. */
    fun zones(profile: AcquisitionProfile?): List<ScalpZone> {
        if (profile == null) return DEFAULT_ZONES
        val targets = profile.targets + ScalpZone.OCCIPITAL // le contrôle occipital est implicite
        // Example: targets [VERTEX] gives VERTEX, OCCIPITAL, FRONTAL, APEX, TEMPORAL_RIGHT,
        // TEMPORAL_LEFT. LESION is never in this list.
        return targets + DEFAULT_ZONES.filterNot { it in targets }
    }

    /** Rôle clinique d'une zone pour ce profil. */
    fun role(zone: ScalpZone, profile: AcquisitionProfile?): ZoneRole = when {
        // LESION and OCCIPITAL are tested before targets, so a targeted occipital zone stays
        // CONTROL.
        zone == ScalpZone.LESION -> ZoneRole.LESION
        zone == ScalpZone.OCCIPITAL -> ZoneRole.CONTROL
        profile?.targets(zone) == true -> ZoneRole.TARGET
        else -> ZoneRole.OTHER
    }

    val VIEWS = listOf(Magnification.WIDE, Magnification.CLOSE)

    fun first(profile: AcquisitionProfile?) = Step(zones(profile).first(), VIEWS.first())

    /**
     * When both views are done, this restarts at WIDE so the zone can be retaken.
     */
    fun startOf(zone: ScalpZone, done: Set<Step>): Step =
        VIEWS.map { Step(zone, it) }.firstOrNull { it !in done } ?: Step(zone, VIEWS.first())

    fun next(after: Step, profile: AcquisitionProfile?, done: Set<Step>): Step? {
        VIEWS.firstOrNull { Step(after.zone, it) !in done }
            ?.let { return Step(after.zone, it) }
        // LESION is outside zones(), so finishing it ends the path rather than jumping elsewhere.
        if (after.zone == ScalpZone.LESION) return null
        // Scans from the start of the order, so an earlier zone with a missing view is returned
        // to.
        val zone = zones(profile).firstOrNull { z -> VIEWS.any { Step(z, it) !in done } }
            ?: return null
        return startOf(zone, done)
    }
}
