package com.dordetix.trichoscope.domain.model

/**
 * Finesse capillaire, classee d'apres la médiane d'épaisseur (µm).
 */
enum class HairThickness(val label: String) {
    FINE("Fin"),        // < 60 µm
    MEDIUM("Moyen"),    // 60–80 µm
    THICK("Épais");     // > 80 µm

    companion object {
        const val FINE_MAX_UM = 60f
        const val MEDIUM_MAX_UM = 80f

        /** Seuil de miniaturisation (µm). */
        const val MINIATURISED_UM = 30f

        /** Borne haute de l'échelle (µm). */
        const val SCALE_MAX_UM = 120f

        /** Classe une médiane d'épaisseur (µm). */
        fun of(medianUm: Float): HairThickness = when {
            // Checked in ascending order: 59.9f gives FINE, 60f and 80f give MEDIUM, and 80.1f
            // gives THICK.
            medianUm < FINE_MAX_UM -> FINE
            // NaN fails both comparisons, so it is classed THICK.
            medianUm <= MEDIUM_MAX_UM -> MEDIUM
            else -> THICK
        }

        /**
         * Médiane d'épaisseur de la zone occipitale mesurable, ou null.
         */
        fun occipitalMedianUm(measurements: Measurements?): Float? =
            measurements?.zones
                ?.firstOrNull { it.zone == ScalpZone.OCCIPITAL.id && it.shaft?.measurable == true }
                ?.shaft
                ?.medianUm
    }
}
