/*
 * Builds an AnalysisReport from the given result and metadata, stores it through
 * AnalysisReportRepository, and returns that same object, so callers need not read it back.
 */
package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import java.time.Instant
import javax.inject.Inject

/**
 * Construit un rapport à partir d'un [AnalysisResult] et l'enregistre sur le téléphone.
 */
class SaveAnalysisReportUseCase @Inject constructor(
    private val reportRepository: AnalysisReportRepository
) {
    /**
     * With defaults, a report has no captures, is stamped with the call time, is not an offline
     * fallback and has no acquisition profile; the id is used exactly as passed.
     */
    suspend fun execute(
        id: String,
        clientId: String,
        imageUri: String,
        moduleId: String,
        captures: List<ReportCapture> = emptyList(),
        results: AnalysisResult,
        capturedAt: Instant = Instant.now(),
        isOfflineFallback: Boolean = false,
        acquisitionProfile: AcquisitionProfile? = null,
    ): AnalysisReport {
        // aiConfidence is copied from results when the report is built, so both start out equal.
        val report = AnalysisReport(
            id = id,
            clientId = clientId,
            capturedAt = capturedAt,
            imageUri = imageUri,
            moduleId = moduleId,
            results = results,
            aiConfidence = results.imageConfidence,
            isOfflineFallback = isOfflineFallback,
            captures = captures,
            acquisitionProfile = acquisitionProfile,
        )
        // The save runs before the return, so if it throws, the exception reaches the caller and
        // no report is returned.
        reportRepository.save(report)
        return report
    }
}
