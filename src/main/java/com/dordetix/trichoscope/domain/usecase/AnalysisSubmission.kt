package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.ShampooRecency
import java.time.Instant

/**
 * Everything [AnalysisGateway.submit] needs to initiate an analysis, bundled into a single
 * value object. [profile] and [lastShampoo] are optional.
 */
data class AnalysisSubmission(
    val analysisId: String,
    val clientId: String,
    val sessionId: String,
    val moduleId: String,
    val capturedAt: Instant,
    val captures: List<OutgoingCapture>,
    /** Optional acquisition profile. */
    val profile: AcquisitionProfile? = null,
    /** Optional time since last shampoo. */
    val lastShampoo: ShampooRecency? = null,
)
