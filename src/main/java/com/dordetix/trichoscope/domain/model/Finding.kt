package com.dordetix.trichoscope.domain.model

/**
 * Constat localise sur une capture.
 * @property captureIndex numero de la capture concernee.
 * @property label enonce du constat.
 */
data class Finding(
    val captureIndex: Int,
    val label: String,
    val severity: FindingSeverity,
    val box: BoundingBox,
)
