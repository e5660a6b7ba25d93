package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * A missing "analyses" key decodes as an empty list, not an error.
 */
@Serializable
data class AnalysesListResponse(
    val analyses: List<RemoteAnalysis> = emptyList(),
)
