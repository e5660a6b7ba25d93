package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.backend.RemoteProtocol
import com.dordetix.trichoscope.data.backend.toDomain
import com.dordetix.trichoscope.data.db.AnalysisReportDao
import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.AnalysisModule
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.BoundingBox
import com.dordetix.trichoscope.domain.model.ClinicalAxis
import com.dordetix.trichoscope.domain.model.ClinicalBlock
import com.dordetix.trichoscope.domain.model.Coverage
import com.dordetix.trichoscope.domain.model.Finding
import com.dordetix.trichoscope.domain.model.FindingSeverity
import com.dordetix.trichoscope.domain.model.ImageQuality
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.RegionalComparison
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.model.ZoneMeasurement
import com.dordetix.trichoscope.domain.model.ZoneQuality
import com.dordetix.trichoscope.domain.model.ZoneQualityStatus
import com.dordetix.trichoscope.domain.model.ZoneRatio
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import java.time.Instant
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Implements the domain repository over the DAO, so every read and write passes through the entity
 * mappers below.
 */
@Singleton
class AnalysisReportRepositoryImpl @Inject constructor(
    private val dao: AnalysisReportDao,
) : AnalysisReportRepository {

    /**
     * Shared by every encoder and decoder in this class, so a change to this configuration changes
     * all stored JSON columns at once.
     */
    private val json = Json {
        // Lets payloads that carry extra keys still decode instead of failing and falling back to
        // empty values.
        ignoreUnknownKeys = true
        // Writes default-valued fields too, so stored payloads always contain every DTO field,
        // such as a `confidence` of 0.
        encodeDefaults = true
    }

    /**
     * Re-maps the whole row list on each DAO emission, so observers get a fresh domain list
     * whenever that client's rows change.
     */
    override fun getAllForClient(clientId: String): Flow<List<AnalysisReport>> =
        dao.observeByClient(clientId).map { rows -> rows.map { it.toDomain() } }

    /**
     * The limit is applied in memory after the DAO returns all rows. A limit of 0 gives an empty
     * list, and a negative limit makes `take` throw.
     */
    override fun getRecent(limit: Int): Flow<List<AnalysisReport>> =
        dao.observeAll().map { rows -> rows.take(limit).map { it.toDomain() } }

    /**
     * Emits once and completes, so it does not follow later changes. It loads every row through
     * `getRecent(Int.MAX_VALUE)`, scans for the first matching id, and emits null when none
     * matches.
     */
    override fun getById(id: String): Flow<AnalysisReport?> = flow {
        emit(dao.getRecent(Int.MAX_VALUE).firstOrNull { it.id == id }?.toDomain())
    }

    /**
     * Stores the report in its flattened entity form produced by `toEntity`.
     */
    override suspend fun save(report: AnalysisReport) {
        dao.insert(report.toEntity())
    }

    /**
     * Removes a report by id through the DAO.
     */
    override suspend fun delete(id: String) {
        dao.deleteById(id)
    }

    /** The mapping below as a plain member, for the mapping collectors' `repository::toDomain`. */
    internal fun toDomain(entity: AnalysisReportEntity): AnalysisReport = entity.toDomain()

    /**
     * Findings are decoded from `findingsJson` and copied into the decoded result, because the
     * results payload carries no findings. The raw `protocolJson` is kept alongside its parsed
     * `protocol`, and that parse yields null when the payload is blank or invalid.
     */
    private fun AnalysisReportEntity.toDomain(): AnalysisReport = AnalysisReport(
        id = id,
        clientId = clientId,
        capturedAt = Instant.ofEpochMilli(capturedAt),
        imageUri = imageUri,
        captures = decodeCaptures(capturesJson),
        confirmedPathology = confirmedPathology,
        protocolJson = protocolJson,
        protocol = decodeProtocol(protocolJson),
        moduleId = moduleId,
        results = decodeResults(resultsJson).copy(findings = decodeFindings(findingsJson)),
        aiConfidence = aiConfidence,
        isOfflineFallback = isOfflineFallback,
        acquisitionProfile = AcquisitionProfile.fromId(acquisitionProfile),
    )

    /**
     * Splits `results` into two columns, `resultsJson` without findings and `findingsJson`. A null
     * acquisition profile is stored as an empty string and read back through
     * `AcquisitionProfile.fromId`.
     */
    private fun AnalysisReport.toEntity(): AnalysisReportEntity = AnalysisReportEntity(
        id = id,
        clientId = clientId,
        capturedAt = capturedAt.toEpochMilli(),
        imageUri = imageUri,
        capturesJson = encodeCaptures(captures),
        moduleId = moduleId,
        resultsJson = encodeResults(results),
        findingsJson = encodeFindings(results.findings),
        confirmedPathology = confirmedPathology,
        protocolJson = protocolJson,
        acquisitionProfile = acquisitionProfile?.id.orEmpty(),
        aiConfidence = aiConfidence,
        isOfflineFallback = isOfflineFallback,
    )

    /**
     * Any parse failure, including the empty string that `encodeCaptures` writes for no captures,
     * yields an empty list. Zone and light ids are resolved through their `fromId` functions.
     */
    private fun decodeCaptures(payload: String): List<ReportCapture> = runCatching {
        json.decodeFromString(ListSerializer(CaptureDto.serializer()), payload).map {
            ReportCapture(it.uri, ScalpZone.fromId(it.zone), LightMode.fromId(it.light))
        }
    }.getOrDefault(emptyList())

    /**
     * An empty list is stored as "" rather than "[]". The decoder turns that back into an empty
     * list through its failure path.
     */
    private fun encodeCaptures(captures: List<ReportCapture>): String =
        if (captures.isEmpty()) "" else json.encodeToString(
            ListSerializer(CaptureDto.serializer()),
            captures.map { CaptureDto(it.imageUri, it.zone.id, it.light.id) },
        )

    /**
     * Rebuilds each bounding box from the four flat coordinates. An empty or malformed payload
     * gives an empty list.
     */
    private fun decodeFindings(payload: String): List<Finding> = runCatching {
        json.decodeFromString(ListSerializer(FindingDto.serializer()), payload).map {
            Finding(
                captureIndex = it.captureIndex,
                label = it.label,
                severity = FindingSeverity.fromId(it.severity),
                box = BoundingBox(it.x, it.y, it.width, it.height),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Uses the same empty-string convention as `encodeCaptures`.
     */
    private fun encodeFindings(findings: List<Finding>): String =
        if (findings.isEmpty()) "" else json.encodeToString(
            ListSerializer(FindingDto.serializer()),
            findings.map {
                // Severity is stored as the lowercased enum name, using `Locale.ROOT` so the text
                // does not depend on the device locale. Reading it back relies on
                // `FindingSeverity.fromId` accepting that lowercase form.
                FindingDto(
                    captureIndex = it.captureIndex,
                    label = it.label,
                    severity = it.severity.name.lowercase(Locale.ROOT),
                    x = it.box.x,
                    y = it.box.y,
                    width = it.box.width,
                    height = it.box.height,
                )
            },
        )

    // ---------------- Per-zone analytics DTOs ----------------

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

    /**
     * Optional coverage figures. Both fields are nullable and default to null, so a partial object
     * still decodes.
     */
    @Serializable
    private data class CoverageDto(
        val areaPct: Float? = null,
        val lengthMmPerCm2: Float? = null
    )

    /**
     * A payload without a `zone` key decodes as "other". The other fields are optional and default
     * to null.
     */
    @Serializable
    private data class ZoneMeasurementDto(
        val zone: String = "other",
        val captureIndex: Int? = null,
        val sharpness: Float? = null,
        val shaft: ShaftDto? = null,
        val coverage: CoverageDto? = null
    )

    // Serializable DTO that carries a zone name with its median size and ratio.
    @Serializable
    private data class ZoneRatioDto(
        val zone: String = "other",
        val medianUm: Float? = null,
        val ratio: Float? = null,
    )

    /**
     * Every field is optional, so a regional block that holds only `unavailable`, or only some
     * fields, still decodes.
     */
    @Serializable
    private data class RegionalDto(
        val reference: String? = null,
        val referenceUm: Float? = null,
        val compared: List<ZoneRatioDto> = emptyList(),
        val unavailable: String? = null
    )

    /**
     * A missing status decodes as "inexploitable" before it is passed to
     * `ZoneQualityStatus.fromId`.
     */
    @Serializable
    private data class ZoneQualityDto(
        val zone: String = "other",
        val status: String = "inexploitable",
        val sharpness: Float? = null
    )

    /**
     * Mirrors `Measurements`, but `decodeResults` builds `Measurements` positionally. The order of
     * that domain constructor's parameters must therefore match the argument order used there.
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

    // ---------------- Mappers (analytics DTO → domain) ----------------

    // Blocks whose axis id is unknown are dropped.
    private fun BlockDto.toDomain(): ClinicalBlock? {
        // An unknown axis id returns null, and the `mapNotNull` in `decodeResults` drops that
        // block. The level id goes to `BlockLevel.fromId` whatever its value.
        val clinicalAxis = ClinicalAxis.fromId(this.axis) ?: return null
        return ClinicalBlock(clinicalAxis, BlockLevel.fromId(level), description)
    }

    /**
     * Positional arguments: swapping two of the Float fields here or in either class would
     * silently exchange their values without a compile error.
     */
    private fun ShaftMetrics.toDto() = ShaftDto(
        measurable, reason, medianUm, meanUm, p25Um, p75Um, iqrUm, dispersion, samples,
    )

    /**
     * Must list the fields in the same order as `ShaftMetrics.toDto` so that values round-trip
     * unchanged.
     */
    private fun ShaftDto.toDomain() = ShaftMetrics(
        measurable, reason, medianUm, meanUm, p25Um, p75Um, iqrUm, dispersion, samples,
    )

    /**
     * Positional as well, with area first and length density second.
     */
    private fun Coverage.toDto() = CoverageDto(areaPct, lengthMmPerCm2)

    /**
     * Reverse of `Coverage.toDto`, with the same argument order.
     */
    private fun CoverageDto.toDomain() = Coverage(areaPct, lengthMmPerCm2)

    @Serializable
    private data class BlockDto(
        val axis: String = "",
        val level: String = "",
        val description: String = ""
    )

    // ---------------- Structured analysis ----------------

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
     * `light` defaults to "", so captures stored without a light key still decode and go through
     * `LightMode.fromId`.
     */
    @Serializable
    private data class CaptureDto(
        val uri: String,
        val zone: String,
        val light: String = ""
    )

    /* ---------- DTOs serializados ---------- */

    @Serializable
    private data class AnalysisModuleDto(
        val id: String,
        val blocks: List<BlockDto> = emptyList(),
        val levelLabel: String,
        val description: String,
        val recommendations: List<String>,
    )

    /**
     * Every field is required, so an image-quality object missing any key makes the whole results
     * decode fail and fall back.
     */
    @Serializable
    private data class ImageQualityDto(
        val score: Int,
        val usable: Boolean,
        val issues: List<String>,
    )

    /**
     * `modules` and `overallQuality` have no defaults, so their absence sends `decodeResults` to
     * its empty fallback. `encodeResults` never sets `confidence`, so it is written as 0.
     */
    @Serializable
    private data class AnalysisResultDto(
        val modules: List<AnalysisModuleDto>,
        val overallQuality: String,
        val confidence: Float = 0f,
        // Split quality vs criteria scores; 0 (legacy reports) falls back to `confidence`.
        val imageConfidence: Float = 0f,
        val criteriaStrength: Float = 0f,
        val imageQuality: ImageQualityDto? = null,
        val measurements: MeasurementsDto? = null,
    )

    /**
     * Decodes the results column into the domain result, mapping modules, blocks, image quality
     * and measurements. Any failure anywhere in the payload discards the whole result rather than
     * returning part of it.
     */
    private fun decodeResults(payload: String): AnalysisResult = runCatching {
        val dto = json.decodeFromString(AnalysisResultDto.serializer(), payload)
        AnalysisResult(
            modules = dto.modules.map { module ->
                AnalysisModule(
                    id = module.id,
                    blocks = module.blocks.mapNotNull { it.toDomain() },
                    levelLabel = module.levelLabel,
                    description = module.description,
                    recommendations = module.recommendations,
                )
            },
            overallQuality = dto.overallQuality,
            // Legacy `confidence` double-duty → new split fields, with graceful fallback.
            imageConfidence = if (dto.imageConfidence > 0f) dto.imageConfidence else dto.confidence,
            criteriaStrength = if (dto.criteriaStrength > 0f) dto.criteriaStrength else dto.confidence,
            imageQuality = dto.imageQuality?.let {
                // Copies the quality fields straight across.
                ImageQuality(score = it.score, usable = it.usable, issues = it.issues)
            },
            measurements = dto.measurements?.let { m ->
                Measurements(
                    m.measured, m.method, m.reason, m.fieldMm, m.micronsPerPixel, m.capturesMeasured,
                    m.captureUsed, m.zone, m.sharpness,
                    m.shaft?.toDomain(), m.coverage?.toDomain(),
                    m.zones.map { ZoneMeasurement(it.zone, it.captureIndex, it.sharpness, it.shaft?.toDomain(), it.coverage?.toDomain()) },
                    m.zoneQuality.map { ZoneQuality(it.zone, ZoneQualityStatus.fromId(it.status), it.sharpness) },
                    m.regional?.let { RegionalComparison(it.reference, it.referenceUm, it.compared.map { c -> ZoneRatio(c.zone, c.medianUm, c.ratio) }, it.unavailable) },
                )
            },
        )
    }.getOrElse {
        AnalysisResult(modules = emptyList(), overallQuality = "", imageConfidence = 0f)
    }

    /**
     * Findings are left out here because `toEntity` writes them to their own column. Only the
     * split confidence fields are filled.
     */
    private fun encodeResults(result: AnalysisResult): String =
        json.encodeToString(
            AnalysisResultDto(
                modules = result.modules.map { module ->
                    AnalysisModuleDto(
                        id = module.id,
                        blocks = module.blocks.map {
                            // Axis and level are saved as ids, which the read path resolves again
                            // through `ClinicalAxis.fromId` and `BlockLevel.fromId`.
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
                    // Copies the score, usable flag and issue list positionally.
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
                            // Each zone keeps its optional shaft and coverage, converted with the
                            // same DTO mappers used for the top-level figures.
                            ZoneMeasurementDto(it.zone, it.captureIndex, it.sharpness, it.shaft?.toDto(), it.coverage?.toDto())
                        },
                        zoneQuality = m.zoneQuality.map {
                            // The status is stored by id and read back through
                            // `ZoneQualityStatus.fromId`. An id that function does not recognise
                            // then depends on how it handles unknown values.
                            ZoneQualityDto(it.zone, it.status.id, it.sharpness)
                        },
                        regional = m.regional?.let { r ->
                            RegionalDto(
                                reference = r.reference,
                                referenceUm = r.referenceUm,
                                compared = r.compared.map {
                                    // Copies each compared zone's median and ratio unchanged.
                                    // Nulls are kept as nulls.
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
}
