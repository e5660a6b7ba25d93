package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AnalysisReportRepositoryImpl : AnalysisReportRepository {

    /** Shaft measurement summary; the size figures are in micrometres. */
    @Serializable
    private data class ShaftDto(
        val measurable: Boolean = false,
        val reason: String? = null,
        val medianUm: Float? = null,
        val meanUm: Float? = null,
        val p25Um: Float? = null,
        val p75Um: Float? = null,
        val iqrUm: Float? = null,
        val dispersion: Float? = null,
        val samples: Int? = null,
    )
}
