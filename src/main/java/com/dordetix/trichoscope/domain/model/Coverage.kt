package com.dordetix.trichoscope.domain.model

/**
 * Couverture de la zone analysee.
 * @property areaPct % de surface couverte.
 * @property lengthMmPerCm2 longueur en mm par cm².
 */
data class Coverage(
    val areaPct: Float? = null,
    val lengthMmPerCm2: Float? = null,
)
