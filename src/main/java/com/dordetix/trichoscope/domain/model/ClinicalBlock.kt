package com.dordetix.trichoscope.domain.model

/**
 * Bloc a 4 gradations ([BlockLevel]) pour un axe clinique. La description est une
 * phrase.
 */
data class ClinicalBlock(
    val axis: ClinicalAxis,
    val level: BlockLevel,
    val description: String = "",
)
