package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Decoding requires analysis.
 */
@Serializable
data class AnalysisEnvelope(
    val analysis: RemoteAnalysis,
)
