package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    /**
     * modules and overallQuality are required when decoding; the other fields fall back to zero or
     * null when absent.
     */
    @Serializable
    private data class AnalysisResultDto(
        val modules: List<AnalysisModuleDto>,
        val overallQuality: String,
        val confidence: Float = 0f,
        val imageConfidence: Float = 0f,
        val criteriaStrength: Float = 0f,
        val imageQuality: ImageQualityDto? = null,
        val measurements: MeasurementsDto? = null,
    )

}
