package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

/**
 * The injector shares a single instance of this repository with every consumer that asks for it.
 */
@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    // Serializable DTO that carries a zone name with its median size and ratio.
    @Serializable
    private data class ZoneRatioDto(
        val zone: String = "other",
        val medianUm: Float? = null,
        val ratio: Float? = null,
    )
}
