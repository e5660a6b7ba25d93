package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.backend.RemoteProtocol
import com.dordetix.trichoscope.data.backend.toDomain
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.ClinicalAxis
import com.dordetix.trichoscope.domain.model.ClinicalBlock
import com.dordetix.trichoscope.domain.model.Coverage
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class AnalysisReportRepositoryImpl @Inject constructor() : AnalysisReportRepository {

    /**
     * Unknown keys are ignored so a stored payload with fields these DTOs don't declare still
     * decodes. Without this, such a payload throws, and decodeProtocol would return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Blocks whose axis id is unknown are dropped.
    private fun BlockDto.toDomain(): ClinicalBlock? {
        val clinicalAxis = ClinicalAxis.fromId(this.axis) ?: return null
        // Only the axis id decides whether the block is kept. The level id is always passed
        // through BlockLevel.fromId, whatever it holds.
        return ClinicalBlock(clinicalAxis, BlockLevel.fromId(level), description)
    }

    /**
     * The arguments are positional, so their order must match the ShaftDto constructor. Swapping
     * two values of the same type, such as p25Um and p75Um, still compiles and silently stores
     * wrong data.
     */
    private fun ShaftMetrics.toDto() = ShaftDto(
        measurable, reason, medianUm, meanUm, p25Um, p75Um, iqrUm, dispersion, samples,
    )

    /**
     * Same positional order as toDto, so that encoding and decoding round-trip field for field.
     */
    private fun ShaftDto.toDomain() = ShaftMetrics(
        measurable, reason, medianUm, meanUm, p25Um, p75Um, iqrUm, dispersion, samples,
    )

    /**
     * Positional as well; areaPct must stay first.
     */
    private fun Coverage.toDto() = CoverageDto(areaPct, lengthMmPerCm2)

    private fun CoverageDto.toDomain() = Coverage(areaPct, lengthMmPerCm2)

    private fun encodeResults(result: AnalysisResult): String =
        json.encodeToString(
            AnalysisResultDto(
                modules = result.modules.map { module ->
                    AnalysisModuleDto(
                        id = module.id,
                        blocks = module.blocks.map {
                            // Axis and level are stored by their id, not by enum name. The read
                            // side maps them back with fromId, so an id must not change once
                            // reports are saved.
                            BlockDto(it.axis.id, it.level.id, it.description)
                        },
                        levelLabel = module.levelLabel,
                        description = module.description,
                        recommendations = module.recommendations,
                    )
                },
                overallQuality = result.overallQuality,
                imageConfidence = result.imageConfidence,
                criteriaStrength = result.criteriaStrength,
                imageQuality = result.imageQuality?.let {
                    ImageQualityDto(it.score, it.usable, it.issues)
                },
                measurements = result.measurements?.let { m ->
                    MeasurementsDto(
                        measured = m.measured,
                        method = m.method,
                        reason = m.reason,
                        fieldMm = m.fieldMm,
                        micronsPerPixel = m.micronsPerPixel,
                        capturesMeasured = m.capturesMeasured,
                        captureUsed = m.captureUsed,
                        zone = m.zone,
                        sharpness = m.sharpness,
                        shaft = m.shaft?.toDto(),
                        coverage = m.coverage?.toDto(),
                        zones = m.zones.map {
                            // A zone with no shaft or coverage keeps null here rather than an
                            // empty object.
                            ZoneMeasurementDto(it.zone, it.captureIndex, it.sharpness, it.shaft?.toDto(), it.coverage?.toDto())
                        },
                        zoneQuality = m.zoneQuality.map {
                            // Status is stored by its id, like the block levels.
                            ZoneQualityDto(it.zone, it.status.id, it.sharpness)
                        },
                        regional = m.regional?.let { r ->
                            RegionalDto(
                                reference = r.reference,
                                referenceUm = r.referenceUm,
                                compared = r.compared.map {
                                    ZoneRatioDto(it.zone, it.medianUm, it.ratio)
                                },
                                unavailable = r.unavailable,
                            )
                        },
                    )
                },
            ),
        )

    /**
     * Decodes the protocol payload saved with the report through the backend's
     * [RemoteProtocol] → [Protocol] mapping. Returns null for a blank or invalid payload.
     */
    private fun decodeProtocol(payload: String): Protocol? =
        if (payload.isBlank()) null
        else runCatching { json.decodeFromString<RemoteProtocol>(payload).toDomain() }.getOrNull()

    /* ---------- DTOs serializados ---------- */

    @Serializable
    private data class AnalysisModuleDto(
        val id: String,
        val blocks: List<BlockDto> = emptyList(),
        val levelLabel: String,
        val description: String,
        val recommendations: List<String>,
    )
}
