package com.dordetix.trichoscope.domain.model

/**
 * Qualité d’image : [score] est un indicateur 0–100, [usable] dit si l’image est
 * exploitable, [issues] liste les problèmes relevés.
 */
data class ImageQuality(
    val score: Int,
    val usable: Boolean,
    val issues: List<String>,
)
