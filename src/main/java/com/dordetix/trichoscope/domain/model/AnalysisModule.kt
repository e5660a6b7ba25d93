/*
 * Immutable value for one analysis module; its clinical blocks default to an empty list.
 */
package com.dordetix.trichoscope.domain.model

data class AnalysisModule(
    val id: String,
    val blocks: List<ClinicalBlock> = emptyList(),
    val levelLabel: String,
    val description: String,
    val recommendations: List<String>,
)
