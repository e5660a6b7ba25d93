package com.dordetix.trichoscope.util

/**
 * Continuum de mise au point pour l'ergonomie de la sonde, à partir de la
 * raideur des contours. Donne une recommandation télégraphique.
 */
enum class FocusHint(val label: String, val advice: String) {
    /**
     * Labels and advice are shown to the user as-is. Entries run from the worst frame to the best.
     */
    TOO_DARK("Trop sombre", "Repasse en blanc (bouton en haut), sonde au contact"),
    BLURRY("Flou", "Tourne la molette jusqu'à voir les orifices"),
    FAIR("Presque", "Affine la molette, pose la sonde bien à plat"),
    SHARP("Net", "Tu peux capturer"),
}
