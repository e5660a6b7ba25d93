package com.dordetix.trichoscope.domain.model

/** Zone d'un constat sur la capture. */
data class BoundingBox(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
