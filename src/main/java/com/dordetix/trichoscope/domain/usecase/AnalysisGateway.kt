package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.data.backend.RemoteAnalysis

/**
 * Domain seam for the backend analysis. Implemented in the data layer and injectable so
 * callers are unit-testable without network.
 */
interface AnalysisGateway {
    /** Upload a capture set and start an analysis. [submission] carries an optional profile. */
    suspend fun submit(submission: AnalysisSubmission): RemoteAnalysis

    /** Poll an existing analysis id for status/report (no re-upload). */
    suspend fun poll(analysisId: String): RemoteAnalysis
}
