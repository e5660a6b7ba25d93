package com.dordetix.trichoscope.data.queue

import com.dordetix.trichoscope.data.backend.BackendError
import com.dordetix.trichoscope.data.backend.RemoteAnalysis
import com.dordetix.trichoscope.data.backend.RemoteCoverage
import com.dordetix.trichoscope.data.backend.RemoteShaft
import com.dordetix.trichoscope.domain.model.AnalysisModule
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.BoundingBox
import com.dordetix.trichoscope.domain.model.ClinicalAxis
import com.dordetix.trichoscope.domain.model.ClinicalBlock
import com.dordetix.trichoscope.domain.model.Coverage
import com.dordetix.trichoscope.domain.model.Finding
import com.dordetix.trichoscope.domain.model.FindingSeverity
import com.dordetix.trichoscope.domain.model.ImageQuality
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.RegionalComparison
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.model.ZoneMeasurement
import com.dordetix.trichoscope.domain.model.ZoneQuality
import com.dordetix.trichoscope.domain.model.ZoneQualityStatus
import com.dordetix.trichoscope.domain.model.ZoneRatio
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Turns a failure into a one-line message. HTTP errors read "HTTP <code>", plus the backend's
 * error text when there is any.
 */
internal fun describe(t: Throwable): String {
    // For non-HTTP errors the message is used, or else the class's simple name. An anonymous class
    // gives an empty string.
    if (t !is HttpException) return t.message ?: t::class.simpleName.orEmpty()
    // Reading the error body may throw or find no body. Either case gives an empty string rather
    // than a second failure.
    val body = runCatching { t.response()?.errorBody()?.string() }.getOrNull().orEmpty()
    // Extra JSON fields are ignored so they don't break the parse. If the body isn't a
    // BackendError, its first 120 raw characters are shown instead.
    val detail = runCatching { Json { ignoreUnknownKeys = true }.decodeFromString<BackendError>(body).error }
        .getOrNull()
        ?: body.take(120)
    // A 503 with an empty body gives "HTTP 503". A 503 with body {"error":"busy"} gives "HTTP 503
    // — busy".
    return if (detail.isBlank()) "HTTP ${t.code()}" else "HTTP ${t.code()} — $detail"
}

/**
 * Shared by the top-level measurement and every per-zone measurement, so both carry the same shaft
 * fields.
 */
private fun RemoteShaft.toDomain() = ShaftMetrics(
    measurable = measurable, reason = reason, medianUm = medianUm, meanUm = meanUm,
    p25Um = p25Um, p75Um = p75Um, iqrUm = iqrUm, dispersion = dispersion, samples = samples,
)

private fun RemoteCoverage.toDomain() = Coverage(areaPct = areaPct, lengthMmPerCm2 = lengthMmPerCm2)

/**
 * Missing lists become empty lists, a missing quality becomes "" and a missing confidence becomes
 * 0f, so callers never see nulls there.
 */
private fun RemoteAnalysis.toDomain(): AnalysisResult = AnalysisResult(
    modules = (results?.modules ?: emptyList()).map { m ->
        AnalysisModule(
            id = m.id,
            blocks = (m.blocks ?: emptyList()).mapNotNull { b ->
                val axis = ClinicalAxis.fromId(b.axis) ?: return@mapNotNull null
                // Only blocks with a recognised axis reach here. The others are dropped rather
                // than failing the whole result.
                ClinicalBlock(axis = axis, level = BlockLevel.fromId(b.level), description = b.description)
            },
            levelLabel = m.levelLabel, description = m.description,
            recommendations = m.recommendations ?: emptyList(),
        )
    },
    overallQuality = overallQuality ?: "", confidence = confidence ?: 0f,
    // Criteria-only strength from `results`; falls back to the coarse confidence when absent.
    criteriaStrength = results?.criteriaStrength ?: confidence ?: 0f,
    imageQuality = results?.imageQuality?.let { q ->
        ImageQuality(score = q.score, usable = q.usable, issues = q.issues ?: emptyList())
    },
    measurements = results?.measurements?.let { m ->
        Measurements(
            measured = m.measured, method = m.method, reason = m.reason, fieldMm = m.fieldMm,
            micronsPerPixel = m.micronsPerPixel, capturesMeasured = m.capturesMeasured,
            captureUsed = m.captureUsed, zone = m.zone, sharpness = m.sharpness,
            shaft = m.shaft?.toDomain(), coverage = m.coverage?.toDomain(),
            // Per-zone measurements.
            zones = (m.zones ?: emptyList()).map {
                ZoneMeasurement(
                    zone = it.zone, captureIndex = it.captureIndex, sharpness = it.sharpness,
                    shaft = it.shaft?.toDomain(), coverage = it.coverage?.toDomain(),
                )
            },
            zoneQuality = (m.zoneQuality ?: emptyList()).map {
                // The raw status text goes through ZoneQualityStatus.fromId.
                ZoneQuality(
                    zone = it.zone, status = ZoneQualityStatus.fromId(it.status), sharpness = it.sharpness,
                )
            },
            regional = m.regional?.let { r ->
                RegionalComparison(
                    reference = r.reference, referenceUm = r.referenceUm,
                    compared = (r.compared ?: emptyList()).map {
                        ZoneRatio(zone = it.zone, medianUm = it.medianUm, ratio = it.ratio)
                    },
                    unavailable = r.unavailable,
                )
            },
        )
    },
    findings = visibleFindings.map { f ->
        Finding(
            captureIndex = f.captureIndex, label = f.label,
            severity = FindingSeverity.fromId(f.severity),
            box = BoundingBox(x = f.box.x, y = f.box.y, width = f.box.width, height = f.box.height),
        )
    },
)
