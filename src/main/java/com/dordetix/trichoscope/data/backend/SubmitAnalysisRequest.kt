/*
 * Serializable request body holding identifiers, a capture timestamp string, the capture list and
 * two optional strings.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class SubmitAnalysisRequest(
    val id: String,
    val clientId: String,
    val sessionId: String,
    val moduleId: String,
    val capturedAt: String,
    val captures: List<CapturePayload>,
    val acquisitionProfile: String? = null,
    val lastShampoo: String? = null
)
