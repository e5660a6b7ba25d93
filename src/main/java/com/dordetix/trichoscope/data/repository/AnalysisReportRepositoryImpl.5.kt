package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    /**
     * Every field has a default, so kotlinx.serialization accepts partial JSON here; an empty
     * object decodes as unmeasured with empty zone lists.
     */
    @Serializable
    private data class MeasurementsDto(
        val measured: Boolean = false,
        val method: Int? = null,
        val reason: String? = null,
        val fieldMm: Float? = null,
        val micronsPerPixel: Float? = null,
        val capturesMeasured: Int? = null,
        val captureUsed: Int? = null,
        val zone: String? = null,
        val sharpness: Float? = null,
        val shaft: ShaftDto? = null,
        val coverage: CoverageDto? = null,
        val zones: List<ZoneMeasurementDto> = emptyList(),
        val zoneQuality: List<ZoneQualityDto> = emptyList(),
        val regional: RegionalDto? = null,
    )

    /**
     * No field has a default, so a finding missing any key fails decoding.
     */
    @Serializable
    private data class FindingDto(
        val captureIndex: Int,
        val label: String,
        val severity: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    )

    /**
     * All three keys are required when decoding.
     */
    @Serializable
    private data class ImageQualityDto(
        val score: Int,
        val usable: Boolean,
        val issues: List<String>,
    )

}
