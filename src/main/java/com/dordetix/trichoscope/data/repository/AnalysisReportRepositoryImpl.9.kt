package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

// Private serializable data holders for zone measurements and zone quality.
@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    /**
     * When decoding, absent keys take these defaults: zone becomes "other" and each measurement
     * stays null.
     */
    @Serializable
    private data class ZoneMeasurementDto(
        val zone: String = "other",
        val captureIndex: Int? = null,
        val sharpness: Float? = null,
        val shaft: ShaftDto? = null,
        val coverage: CoverageDto? = null
    )

    /**
     * A record with no status decodes as "inexploitable" and with no zone as "other".
     */
    @Serializable
    private data class ZoneQualityDto(
        val zone: String = "other",
        val status: String = "inexploitable",
        val sharpness: Float? = null
    )

}
