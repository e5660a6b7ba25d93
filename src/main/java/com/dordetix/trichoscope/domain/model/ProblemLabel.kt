package com.dordetix.trichoscope.domain.model

/**
 * Étiquette prête à afficher : un [title] et une [severity] facultative.
 */
data class ProblemLabel(
    val title: String,
    val severity: String? = null,
)
