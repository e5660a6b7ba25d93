package com.dordetix.trichoscope.domain.model

/**
 * Une image annexée au rapport, associée à sa zone et au mode d'éclairage de la prise de vue.
 */
data class ReportCapture(
    val imageUri: String,
    val zone: ScalpZone,
    val light: LightMode = LightMode.UNKNOWN,
)
