package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.AnalysisReportDao
import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.AnalysisModule
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.BlockKey
import com.dordetix.trichoscope.domain.model.BlockStatus
import com.dordetix.trichoscope.domain.model.BoundingBox
import com.dordetix.trichoscope.domain.model.ClinicalBlock
import com.dordetix.trichoscope.domain.model.Confidence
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
import kotlinx.serialization.json.Json

@Singleton
class AnalysisReportRepositoryImpl @Inject constructor(
    private val dao: AnalysisReportDao,
) : AnalysisReportRepository {

    /**
     * Unknown keys are skipped, so payloads carrying fields these DTOs do not declare still
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun getAllForClient(clientId: String): Flow<List<AnalysisReport>> =
        dao.observeByClient(clientId).map { rows -> rows.map { it.toDomain() } }

    /**
     * Keeps the first limit rows in the order observeAll delivers them. A limit above the row
     * count returns all rows, and a negative limit makes take throw.
     */
    override fun getRecent(limit: Int): Flow<List<AnalysisReport>> =
        dao.observeAll().map { rows -> rows.take(limit).map { it.toDomain() } }

    override fun getById(id: String): Flow<AnalysisReport?> = flow {
        // Emits a single value and completes, so later edits or deletes of the row are not
        // observed. It loads every row and matches the id in memory; it emits null when no row has
        // that id.
        emit(dao.getRecent(Int.MAX_VALUE).firstOrNull { it.id == id }?.toDomain())
    }

    override suspend fun save(report: AnalysisReport) {
        dao.insert(report.toEntity())
    }

    override suspend fun delete(id: String) {
        dao.deleteById(id)
    }

    /**
     * Findings live in their own column and are not part of the results JSON, so they are decoded
     * separately and put back onto the decoded result.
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
     * A null acquisitionProfile is stored as an empty string, and the read path passes it to
     * AcquisitionProfile.fromId.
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
     * Decoding the empty string that encodeCaptures writes for no captures throws, and runCatching
     * turns that into an empty list. Malformed JSON is treated the same way.
     */
    private fun decodeCaptures(payload: String): List<ReportCapture> = runCatching {
        json.decodeFromString(ListSerializer(CaptureDto.serializer()), payload).map {
            ReportCapture(it.uri, ScalpZone.fromId(it.zone), LightMode.fromId(it.light))
        }
    }.getOrDefault(emptyList())

    /**
     * An empty list is stored as an empty string, not "[]". decodeCaptures maps it back to an
     * empty list.
     */
    private fun encodeCaptures(captures: List<ReportCapture>): String =
        if (captures.isEmpty()) "" else json.encodeToString(
            ListSerializer(CaptureDto.serializer()),
            captures.map { CaptureDto(it.imageUri, it.zone.id, it.light.id) },
        )

    /**
     * The same empty-string and malformed-payload handling as decodeCaptures applies here.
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

    private fun encodeFindings(findings: List<Finding>): String =
        if (findings.isEmpty()) "" else json.encodeToString(
            ListSerializer(FindingDto.serializer()),
            findings.map {
                // Locale.ROOT keeps the lowercased severity id the same under every device locale.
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

    @Serializable
    private data class ShaftDto(
        val measured: Boolean,
        val meanUm: Double, val medianUm: Double, val stdUm: Double,
        val minUm: Double, val maxUm: Double,
        val nShafts: Int, val nMeasurements: Int, val density: Double,
        val method: String,
    )

    @Serializable
    private data class CoverageDto(
        val measured: Boolean,
        val roots: Int, val poreAreaMm2: Double, val poreAreaPct: Double,
        val distancePx: Double,
    )

    /**
     * shaft and coverage are optional per zone, since a zone may carry only one kind of metric.
     */
    @Serializable
    private data class ZoneMeasurementDto(
        val zone: String,
        val captureIndex: Int,
        val sharpness: Double,
        val shaft: ShaftDto? = null,
        val coverage: CoverageDto? = null,
    )

    @Serializable
    private data class ZoneRatioDto(val zone: String, val medianUm: Double, val ratio: Double)

    /**
     * The compared list defaults to empty, and unavailable is set when no regional comparison
     * could be made.
     */
    @Serializable
    private data class RegionalDto(
        val reference: String,
        val referenceUm: Float? = null,
        val compared: List<ZoneRatioDto> = emptyList(),
        val unavailable: String? = null,
    )

    @Serializable
    private data class ZoneQualityDto(
        val zone: String,
        val status: String,
        val sharpness: Double,
    )

    /**
     * Every field has a default, so sparse measurement payloads still decode. In that case
     * measured defaults to false and the lists default to empty.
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
        val regional: RegionalDto? = null,
        val zoneQuality: List<ZoneQualityDto> = emptyList(),
    )

    // ---------------- Mappers (analytics DTO → domain) ----------------

    private fun ShaftDto.toDomain() = ShaftMetrics(
        measured, meanUm, medianUm, stdUm, minUm, maxUm,
        nShafts, nMeasurements, density, method,
    )

    /**
     * The arguments are positional, so the field order here must follow the Coverage constructor.
     */
    private fun CoverageDto.toDomain() = Coverage(
        measured, roots, poreAreaMm2, poreAreaPct, distancePx,
    )

    @Serializable
    private data class BlockDto(
        val key: String,
        val title: String,
        val status: String,
        val summary: String,
        val explanation: String,
        val confidence: String,
        val reason: String? = null,
        val reviewFrames: List<String> = emptyList(),
        val advisory: Boolean = false,
        val zone: String? = null,
        val rule: String? = null,
        val metrics: ShaftDto? = null,
        val coverage: CoverageDto? = null,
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

    @Serializable
    private data class CaptureDto(val uri: String, val zone: String, val light: String)

    @Serializable
    private data class AnalysisModuleDto(
        val id: String,
        val levelLabel: String,
        val description: String,
        val blocks: List<BlockDto>,
        val recommendations: List<String>,
    )

    @Serializable
    private data class ImageQualityDto(
        val score: Int,
        val usable: Boolean,
        val issues: List<String> = emptyList(),
    )

    @Serializable
    private data class AnalysisResultDto(
        val modules: List<AnalysisModuleDto>,
        val overallQuality: String = "",
        val confidence: Float = 0f,
        // Split quality vs criteria scores; 0 (legacy reports) falls back to `confidence`.
        val imageConfidence: Float = 0f,
        val criteriaStrength: Float = 0f,
        val imageQuality: ImageQualityDto? = null,
        val measurements: MeasurementsDto? = null,
    )

    /**
     * Worked case: a row with confidence 0.8 and no split fields decodes imageConfidence and
     * criteriaStrength as 0, so both fall back to 0.8.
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
        // Any parse failure of the results column yields an empty result instead of throwing, so
        // one unreadable row cannot break a whole list.
        AnalysisResult(modules = emptyList(), overallQuality = "", imageConfidence = 0f)
    }

    /**
     * Writes the legacy confidence alongside the split fields. On read, a split field is used only
     * when it is above 0.
     */
    private fun encodeResults(result: AnalysisResult): String =
        json.encodeToString(
            AnalysisResultDto.serializer(),
            AnalysisResultDto(
                modules = result.modules.map {
                    AnalysisModuleDto(it.id, it.levelLabel, it.description, it.blocks.map { b -> b.toDto() }, it.recommendations)
                },
                overallQuality = result.overallQuality,
                confidence = result.confidence,
                imageConfidence = result.imageConfidence,
                criteriaStrength = result.criteriaStrength,
                imageQuality = result.imageQuality?.let {
                    ImageQualityDto(score = it.score, usable = it.usable, issues = it.issues)
                },
                measurements = result.measurements?.toDto(),
            ),
        )

    /**
     * A null column gives null. Unparseable JSON also gives null, while the raw protocolJson
     * string is still kept on the report.
     */
    private fun decodeProtocol(payload: String?): Protocol? = payload?.let {
        runCatching { json.decodeFromString(Protocol.serializer(), it) }.getOrNull()
    }

    /**
     * Arguments are positional and several neighbouring fields are Doubles, so reordering fields
     * in ShaftDto or ShaftMetrics compiles but silently swaps values.
     */
    private fun ShaftMetrics.toDto() = ShaftDto(measured, meanUm, medianUm, stdUm, minUm, maxUm, nShafts, nMeasurements, density, method)

    private fun Coverage.toDto() = CoverageDto(measured, roots, poreAreaMm2, poreAreaPct, distancePx)

    /**
     * The arguments are positional, and the DTO declares regional before zoneQuality. Any
     * reordering in either class must be mirrored here and in decodeResults.
     */
    private fun Measurements.toDto() = MeasurementsDto(
        measured, method, reason, fieldMm, micronsPerPixel, capturesMeasured,
        captureUsed, zone, sharpness, shaft?.toDto(), coverage?.toDto(),
        zones.map { ZoneMeasurementDto(it.zone, it.captureIndex, it.sharpness, it.shaft?.toDto(), it.coverage?.toDto()) },
        regional?.let { RegionalDto(it.reference, it.referenceUm, it.compared.map { c -> ZoneRatioDto(c.zone, c.medianUm, c.ratio) }, it.unavailable) },
        zoneQuality.map { ZoneQualityDto(it.zone, it.status.id, it.sharpness) },
    )

    /**
     * If any fromId lookup here throws, only this block is dropped (the caller uses mapNotNull)
     * instead of failing the whole report.
     */
    private fun BlockDto.toDomain(): ClinicalBlock? = runCatching {
        ClinicalBlock(
            key = BlockKey.fromId(key),
            title = title,
            status = BlockStatus.fromId(status),
            summary = summary,
            explanation = explanation,
            confidence = Confidence.fromId(confidence),
            reason = reason,
            reviewFrames = reviewFrames,
            advisory = advisory,
            zone = zone,
            rule = rule,
            metrics = metrics?.toDomain(),
            coverage = coverage?.toDomain(),
        )
    }.getOrNull()

    private fun ClinicalBlock.toDto() = BlockDto(
        key = key.id,
        title = title,
        status = status.id,
        summary = summary,
        explanation = explanation,
        confidence = confidence.id,
        reason = reason,
        reviewFrames = reviewFrames,
        advisory = advisory,
        zone = zone,
        rule = rule,
        metrics = metrics?.toDto(),
        coverage = coverage?.toDto(),
    )

}
