package com.dordetix.trichoscope.ui.screen.report

import java.time.Instant

/** La mesure précédente (comparaison). */
data class PreviousMeasure(
    val medianUm: Float,
    val capturedAt: Instant,
    val zone: String?,
)
