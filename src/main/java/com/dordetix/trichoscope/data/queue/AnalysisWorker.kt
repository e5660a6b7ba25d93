package com.dordetix.trichoscope.data.queue

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dordetix.trichoscope.data.backend.AnalysisIdentity
import com.dordetix.trichoscope.data.backend.BackendError
import com.dordetix.trichoscope.data.backend.RemoteAnalysis
import com.dordetix.trichoscope.data.backend.RemoteCoverage
import com.dordetix.trichoscope.data.backend.RemoteShaft
import com.dordetix.trichoscope.data.db.PendingAnalysisDao
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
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
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.RegionalComparison
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.model.ShampooRecency
import com.dordetix.trichoscope.domain.model.ZoneMeasurement
import com.dordetix.trichoscope.domain.model.ZoneQuality
import com.dordetix.trichoscope.domain.model.ZoneQualityStatus
import com.dordetix.trichoscope.domain.model.ZoneRatio
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.AnalysisGateway
import com.dordetix.trichoscope.domain.usecase.AnalysisSubmission
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.OutgoingCapture
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.Json
import retrofit2.HttpException

private const val MAX_ATTEMPTS = AnalysisQueue.MAX_ATTEMPTS

/**
 * Les captures deviennent des séances ; chaque séance suit le même chemin : fiche poussée
 * d'abord, dépôt ensuite, puis attente du verdict.
 *
 * Une séance enregistrée dans le journal est retirée de la file. Une séance que le backend a
 * refusée n'est PAS effacée : elle reste, avec la raison.
 */
class AnalysisWorker @AssistedInject constructor(
  @Assisted context: Context,
  @Assisted params: WorkerParameters,
  private val dao: PendingAnalysisDao,
  private val gateway: AnalysisGateway,
  private val clientGateway: ClientGateway,
  private val clientRepository: ClientRepository,
  private val saveAnalysisReport: SaveAnalysisReportUseCase,
  private val imageStore: CapturedImageStore,
  private val settingsRepository: SettingsRepository,
) : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    // Non enrôlé : on ne dépense pas d'essai, les analyses restent en attente.
    if (!settingsRepository.settings.value.isEnrolled) {
      Log.i(TAG, "appareil non enrôlé, analyses en attente")
      return Result.success()
    }

    val pending = dao.workable(MAX_ATTEMPTS)
    if (pending.isEmpty()) return Result.success()

    // On reconstitue les séances à partir des captures en attente.
    val groups = pending.bySession()
    Log.i(TAG, "${pending.size} capture(s) en attente, ${groups.size} séance(s)")

    var shouldRetry = false
    groups.forEach { (sessionKey, shots) ->
      when (process(sessionKey, shots)) {
        // UNUSABLE rows are deleted like DONE ones. EXHAUSTED rows stay in the table with their
        // reason.
        Outcome.DONE, Outcome.UNUSABLE -> shots.forEach { dao.deleteById(it.id) }
        Outcome.RETRY -> shouldRetry = true
        Outcome.EXHAUSTED -> Unit // gardé, visible au journal
      }
    }
    // Retry is asked for when at least one session returned RETRY. Exhausted sessions alone end in
    // success, so they do not keep the job rescheduling.
    return if (shouldRetry) Result.retry() else Result.success()
  }

  private suspend fun process(
    sessionKey: SessionKey,
    shots: List<PendingAnalysisEntity>,
  ): Outcome {
    // Une capture dont le fichier n'existe plus (purge OS, stockage nettoyé) ne peut pas être
    // analysée. On l'écarte seule et la séance poursuit avec le reste, plutôt que d'abandonner
    // tout le bilan pour un cliché disparu.
    val usable = shots.filter { File(it.imageUri.removePrefix("file://")).exists() }
    if (usable.isEmpty()) {
      Log.w(TAG, "séance sans capture lisible, écartée")
      // Every shot's image is deleted here, including rows whose file was already missing.
      shots.forEach { imageStore.delete(it.imageUri) }
      return Outcome.UNUSABLE
    }

    val analysisId = AnalysisIdentity.forSession(
      sessionKey.sessionId,
      sessionKey.moduleId,
    )

    // 1) La fiche.
    val client = clientRepository.getById(sessionKey.clientId).firstOrNull()
    if (client == null) {
      Log.w(TAG, "fiche ${sessionKey.clientId} introuvable, séance écartée")
      return Outcome.UNUSABLE
    }
    try {
      clientGateway.push(client)
      clientRepository.markSynced(client)
    } catch (io: IOException) {
      return defer(shots, "backend injoignable")
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: Exception) {
      // Le backend refuse la fiche : l'échec compte comme un essai.
      return recordFailure(shots, "fiche refusée : ${e.describe()}")
    }

    // 2) Le dépôt : les captures (zone, éclairage, grossissement, JPEG) et les réglages
    // d'acquisition.
    val remote = try {
      // The date comes from the first usable capture, not the first shot. If the earliest file is
      // gone, the session date moves to the next capture.
      val sessionDate = Instant.ofEpochMilli(usable.first().createdAt)
      gateway.submit(
        AnalysisSubmission(
          analysisId = analysisId,
          clientId = sessionKey.clientId,
          sessionId = sessionKey.sessionId,
          moduleId = sessionKey.moduleId,
          capturedAt = sessionDate,
          captures = usable.map { it.toOutgoing() },
          // Les réglages d'acquisition sont pris sur la première capture de la séance.
          profile = AcquisitionProfile.fromId(usable.first().profile),
          lastShampoo = ShampooRecency.fromId(usable.first().lastShampoo),
        ),
      )
    } catch (io: IOException) {
      return defer(shots, "backend injoignable")
    } catch (ce: CancellationException) {
      throw ce
    } catch (http: HttpException) {
      // HttpException is not an IOException, so HTTP errors reach this branch rather than defer.
      val code = http.code()
      val reason = "dépôt refusé : ${http.describe()}"
      // 408 (timeout) and 429 (rate limit) are the only 4xx codes treated as temporary. They go
      // through recordFailure and use up an attempt, while every other 4xx is abandoned at once.
      return if (code in 400..499 && code != 408 && code != 429) {
        // Un 4xx côté serveur ne guérira pas avec le temps : on abandonne sans nouvel essai.
        abandon(shots, reason)
      } else {
        recordFailure(shots, reason)
      }
    } catch (e: Exception) {
      return recordFailure(shots, "dépôt refusé : ${e.describe()}")
    }

    // 3) Le verdict.
    val settled = awaitCompletion(analysisId, remote)
    if (settled == null) {
      // Encore en cours : on ne prétend pas l'avoir raté, on reprend plus tard.
      return defer(shots, "analyse en cours", code = AnalysisQueue.SERVER_BUSY)
    }

    if (settled.isFailed) {
      // Le backend a explicitement refusé la séance. Elle ne disparaît pas pour autant : la
      // raison est gardée avec chaque capture.
      Log.w(TAG, "analyse $analysisId refusée : ${settled.error}")
      return abandon(shots, settled.error ?: "analyse refusée")
    }

    val report = settled.toDomain()
    saveAnalysisReport.execute(
      analysisId,
      sessionKey.clientId,
      usable.first().imageUri,
      sessionKey.moduleId,
      usable.map {
        ReportCapture(
          imageUri = it.imageUri,
          zone = ScalpZone.fromId(it.zone),
          light = LightMode.fromId(it.light),
        )
      },
      report,
      // Date réelle de la séance, pas l'heure de son traitement.
      Instant.ofEpochMilli(usable.first().createdAt),
      false,
      AcquisitionProfile.fromId(usable.first().profile),
    )
    Log.i(TAG, "séance de ${usable.size} cliché(s) enregistrée — module ${sessionKey.moduleId}")
    return Outcome.DONE
  }

  /**
   * Le dépôt peut rendre la main avant que l'analyse soit terminée : on interroge le backend,
   * avec une patience bornée. Rend null si l'analyse est encore en cours ou si le backend ne
   * répond pas, ou répond en erreur.
   */
  private suspend fun awaitCompletion(analysisId: String, initial: RemoteAnalysis): RemoteAnalysis? {
    var current = initial
    var waited = 0L
    while (current.isPending) {
      // The limit is checked before sleeping. At 3 s per poll and a 75 s cap, that allows at most
      // 25 polls, and an initial result that is not pending returns without any wait.
      if (waited >= MAX_WAIT_MS) return null
      delay(POLL_INTERVAL_MS)
      waited += POLL_INTERVAL_MS
      current = try {
        gateway.poll(analysisId)
      } catch (io: IOException) {
        // An unreachable backend during polling is reported like a still-running analysis, so the
        // session is deferred rather than failed. An HTTP error while polling is treated the same.
        return null
      } catch (http: HttpException) {
        return null
      }
    }
    return current
  }

  /** Une capture JPEG prête pour le dépôt : on lit le fichier et on mesure l'image réellement envoyée */
  private fun PendingAnalysisEntity.toOutgoing(): OutgoingCapture {
    val path = imageUri.removePrefix("file://")
    val bytes = File(path).readBytes()
    // Only the header is decoded, so the JPEG is not loaded into a bitmap just to read its size.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    return OutgoingCapture(
      zone = ScalpZone.fromId(zone),
      light = LightMode.fromId(light),
      magnification = Magnification.fromId(magnification),
      jpeg = bytes,
      width = options.outWidth.coerceAtLeast(0),
      height = options.outHeight.coerceAtLeast(0),
    )
  }

  private suspend fun defer(
    shots: List<PendingAnalysisEntity>,
    reason: String,
    code: String = AnalysisQueue.NO_NETWORK,
  ): Outcome {
    shots.forEach { dao.recordDeferral(it.id, code) }
    Log.i(TAG, "séance reportée : $reason")
    return Outcome.RETRY
  }

  private suspend fun recordFailure(shots: List<PendingAnalysisEntity>, reason: String): Outcome {
    // The whole session counts as one attempt. It takes the highest count among its captures plus
    // one, so with MAX_ATTEMPTS = 4 a session whose captures stand at 2 and 3 reaches 4 and is
    // exhausted.
    val attempts = shots.maxOf { it.attempts } + 1
    shots.forEach { dao.recordFailure(it.id, reason) }
    return if (attempts >= MAX_ATTEMPTS) {
      // Les essais sont épuisés : la séance reste au journal, avec la raison.
      Log.w(TAG, "séance en échec après $attempts tentatives : $reason")
      Outcome.EXHAUSTED
    } else {
      Log.i(TAG, "séance reportée ($attempts/$MAX_ATTEMPTS) : $reason")
      Outcome.RETRY
    }
  }

  private suspend fun abandon(shots: List<PendingAnalysisEntity>, reason: String): Outcome {
    // MAX_ATTEMPTS is the same limit given to dao.workable.
    shots.forEach { dao.abandon(it.id, MAX_ATTEMPTS, reason) }
    Log.w(TAG, "séance abandonnée sans nouvel essai : $reason")
    return Outcome.EXHAUSTED
  }

  private enum class Outcome {
    DONE,
    RETRY,
    EXHAUSTED,
    UNUSABLE,
  }

  private companion object {
    const val TAG = "AnalysisWorker"
    const val POLL_INTERVAL_MS = 3_000L

    /** Durée maximale d'attente du verdict après le dépôt */
    const val MAX_WAIT_MS = 75_000L
  }
}

/**
 * Turns a failure into a one-line message. HTTP errors read "HTTP <code>", plus the backend's
 * error text when there is any.
 */
internal fun Throwable.describe(): String {
    // For non-HTTP errors the message is used, or else the class's simple name. An anonymous class
    // gives an empty string.
    if (this !is HttpException) return message ?: this::class.simpleName.orEmpty()
    // Reading the error body may throw or find no body. Either case gives an empty string rather
    // than a second failure.
    val body = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
    // Extra JSON fields are ignored so they don't break the parse. If the body isn't a
    // BackendError, its first 120 raw characters are shown instead.
    val detail = runCatching { Json { ignoreUnknownKeys = true }.decodeFromString<BackendError>(body).error }
        .getOrNull()
        ?: body.take(120)
    // A 503 with an empty body gives "HTTP 503". A 503 with body {"error":"busy"} gives "HTTP 503
    // — busy".
    return if (detail.isBlank()) "HTTP ${code()}" else "HTTP ${code()} — $detail"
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
    overallQuality = overallQuality ?: "", imageConfidence = confidence ?: 0f,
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
