package com.dordetix.trichoscope.util

/**
 * Mesures simples de la trame de la sonde pour aider l'ergonomie avant
 * capture (luminance moyenne, raideur des contours) : le but est de dire
 * à l'utilisatrice « repasse en blanc » / « tourne la molette ».
 */
data class CaptureMetrics(
    val meanLuma: Double,
    val edgeSteepness: Double,
    val verdict: CaptureQuality,
) {
    /**
     * Continuum de mise au point, à partir de la raideur des contours
     * (plus c'est haut, plus l'image est nette).
     */
    val focus: FocusHint
        get() = when {
            // A dark frame reports TOO_DARK whatever its edge sharpness, matching the order of
            // checks in measure.
            verdict == CaptureQuality.TOO_DARK -> FocusHint.TOO_DARK
            // These bands differ from BLUR_STEEPNESS_THRESHOLD (0.30). A frame at 0.40 has verdict
            // GOOD but focus BLURRY.
            edgeSteepness < FLOU -> FocusHint.BLURRY
            edgeSteepness < CORRECT -> FocusHint.FAIR
            else -> FocusHint.SHARP
        }

    private companion object {
        // Repères sur la « raideur des contours » : sous FLOU = clairement
        // flou, entre FLOU et CORRECT = « presque », au-dessus = exploitable.
        // À caler sur la sonde réelle (cf. CaptureQualityChecker.logShot).
        const val FLOU = 0.50
        const val CORRECT = 0.62
    }
}
