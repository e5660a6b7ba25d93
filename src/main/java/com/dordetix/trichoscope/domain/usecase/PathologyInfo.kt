package com.dordetix.trichoscope.domain.usecase

/** Pathology catalog entry; `severity` and `signs` are optional. */
data class PathologyInfo(
    val code: String,
    val title: String,
    val severity: String? = null,
    val signs: List<String> = emptyList(),
)
