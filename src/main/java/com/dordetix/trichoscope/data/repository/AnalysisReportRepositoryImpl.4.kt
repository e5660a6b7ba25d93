package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    @Serializable
    private data class BlockDto(
        val axis: String = "",
        val level: String = "",
        val description: String = ""
    )

    /**
     * Decoding fails if uri or zone is missing; light falls back to empty.
     */
    @Serializable
    private data class CaptureDto(
        val uri: String,
        val zone: String,
        val light: String = ""
    )

    /**
     * Absent measurements decode as null, which stays distinct from zero.
     */
    @Serializable
    private data class CoverageDto(
        val areaPct: Float? = null,
        val lengthMmPerCm2: Float? = null
    )

}
