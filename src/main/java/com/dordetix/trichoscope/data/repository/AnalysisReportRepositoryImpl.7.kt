package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Singleton
class AnalysisReportRepositoryImpl @Inject constructor() : AnalysisReportRepository {

    private val json = Json {
        // Extra keys in incoming JSON are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Fields holding their defaults are still written, so encoded output lists every key.
        encodeDefaults = true
    }

    /**
     * Every field has a default, so an object missing any key still decodes, with absent lists
     * empty.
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
        val regional: RegionalDto? = null
    )

    @Serializable
    private data class RegionalDto(
        val reference: String? = null,
        val referenceUm: Float? = null,
        val compared: List<ZoneRatioDto> = emptyList(),
        val unavailable: String? = null
    )

}
