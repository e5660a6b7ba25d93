package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

/**
 * One instance is shared across every injection point in its component.
 */
@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    /**
     * Every property has a default, so input missing any field still decodes: absent nullable
     * fields become null, lists become empty, and measured becomes false.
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
        // Defaulted, so data without this field decodes as an empty list.
        val zoneQuality: List<ZoneQualityDto> = emptyList(),
        val regional: RegionalDto? = null,
    )
}
