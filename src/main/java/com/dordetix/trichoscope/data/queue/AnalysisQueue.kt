package com.dordetix.trichoscope.data.queue

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dordetix.trichoscope.data.db.PendingAnalysisDao
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShampooRecency
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * File des analyses en attente du serveur.
 * Les captures sont enregistrees ici ([enqueue]) et [AnalysisWorker] les traite en
 * arriere-plan, des que le reseau le permet.
 */
@Singleton
class AnalysisQueue @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: PendingAnalysisDao,
    private val imageStore: CapturedImageStore,
) {

    val pendingCount: Flow<Int> = dao.observeCount()

    /** Les captures encore en file. */
    val pending: Flow<List<PendingAnalysisEntity>> = dao.observeAll()

    /**
     * Confie une capture a la file et retourne l'id de la demande.
     *
     * Avec une [sessionId] non vide, cette capture REMPLACE les captures precedentes de la meme
     * zone, au meme grossissement et a la meme lumiere. Les autres etapes de la seance sont
     * conservees.
     */
    suspend fun enqueue(
        clientId: String,
        sessionId: String,
        moduleId: String,
        zone: ScalpZone,
        imageUri: String,
        light: LightMode = LightMode.UNKNOWN,
        magnification: Magnification = Magnification.UNKNOWN,
        profile: AcquisitionProfile? = null,
        lastShampoo: ShampooRecency? = null,
    ): String {
        // A blank sessionId skips replacement, so captures outside a session never replace one
        // another.
        if (sessionId.isNotBlank()) {
            // Matches on zone, magnification and light together, so the same zone under another
            // light is kept.
            val ancestors = dao.sameStep(sessionId, zone.id, magnification.id, light.id)
            ancestors.forEach { ancestor ->
                Log.i(TAG, "reprise : la capture ${ancestor.id} est remplacée")
                // Each replaced capture loses both its row and its photo file.
                dao.deleteById(ancestor.id)
                imageStore.delete(ancestor.imageUri)
            }
        }
        val id = UUID.randomUUID().toString()
        dao.insert(
            PendingAnalysisEntity(
                id = id,
                clientId = clientId,
                sessionId = sessionId,
                zone = zone.id,
                light = light.id,
                magnification = magnification.id,
                profile = profile?.id ?: "",
                lastShampoo = lastShampoo?.id ?: "",
                moduleId = moduleId,
                imageUri = imageUri,
                createdAt = System.currentTimeMillis(),
            ),
        )
        return id
    }

    /**
     * Programme l'analyse des captures restees en base, par exemple apres une seance
     * interrompue.
     */
    fun scheduleOrphans(scope: CoroutineScope) {
        scope.launch {
            val orphans = dao.all()
            // Without leftover rows, no work is scheduled.
            if (orphans.isEmpty()) return@launch
            Log.i(TAG, "${orphans.size} capture(s) d'une séance interrompue, analyse programmée")
            schedule(force = true)
        }
    }

    /**
     * Reporte [profile] et [lastShampoo] sur les captures en file de la seance [sessionId].
     */
    suspend fun stampSession(sessionId: String, profile: AcquisitionProfile?, lastShampoo: ShampooRecency?) {
        // A null profile or shampoo value is stored as an empty string, the same as in enqueue.
        dao.stampSession(sessionId, profile?.id ?: "", lastShampoo?.id ?: "")
    }

    /**
     * Etat du travail de remontee des photos vers le serveur : RUNNING, ENQUEUED ou BLOCKED s'il
     * y en a un, sinon le premier etat connu.
     */
    val workState: Flow<WorkInfo.State?> by lazy {
        // Built on first access only, then shared by all collectors.
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWorkFlow(WORK_NAME)
            .map { infos ->
                val states = infos.map { it.state }
                // Active states win in this order. With no active work, the first listed state is
                // returned (for example a finished one). With no work at all, the value is null.
                listOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)
                    .firstOrNull { it in states } ?: states.firstOrNull()
            }
    }

    /**
     * Retire de la file les captures [ids] encore presentes et efface leurs photos.
     */
    suspend fun discard(ids: List<String>) {
        var effaces = 0
        ids.forEach { id ->
            val capture = dao.findById(id) ?: return@forEach
            dao.deleteById(id)
            imageStore.delete(capture.imageUri)
            effaces++
        }
        Log.i(TAG, "$effaces capture(s) abandonnée(s) à la demande")
    }

    /**
     * Remet en file les captures [ids] et relance le traitement.
     */
    suspend fun retry(ids: List<String>) {
        // An empty list does nothing and schedules no work.
        if (ids.isEmpty()) return
        dao.revive(ids)
        Log.i(TAG, "${ids.size} capture(s) remises en jeu")
        schedule(force = true)
    }

    /**
     * Remet en file les captures abandonnees apres [MAX_ATTEMPTS] essais et relance le
     * traitement.
     */
    suspend fun retryEverything() {
        val revived = dao.reviveAbandoned(MAX_ATTEMPTS)
        if (revived > 0) Log.i(TAG, "$revived capture(s) en échec remises en file")
        // Schedules even when no capture was revived, so remaining queued captures still get
        // processed.
        schedule(force = true)
    }

    /**
     * Planifie le traitement de la file. Sans [force], un travail deja programme est garde
     * (`KEEP`). Avec [force], un travail en cours recoit la suite (`APPEND_OR_REPLACE`) ;
     * sinon il est remplace (`REPLACE`).
     */
    suspend fun schedule(force: Boolean = false) {
        // Only a RUNNING work counts as busy. A running worker keeps going and the new request is
        // chained after it, whereas REPLACE would cancel it mid-run. ENQUEUED or BLOCKED work is
        // simply replaced.
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(WORK_NAME).first()
        val busy = infos.any { it.state == WorkInfo.State.RUNNING }
        val policy = when {
            !force -> ExistingWorkPolicy.KEEP
            busy -> ExistingWorkPolicy.APPEND_OR_REPLACE
            else -> ExistingWorkPolicy.REPLACE
        }

        // Runs only with a connected network. Retries back off exponentially from 30 s, so 30 s,
        // then 60 s, then 120 s.
        val request = OneTimeWorkRequest.Builder(AnalysisWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(30))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
    }

    companion object {
        const val TAG = "AnalysisQueue"
        const val WORK_NAME = "analyse-en-attente"

        /** Seuil de tentatives passe a [PendingAnalysisDao.reviveAbandoned]. */
        const val MAX_ATTEMPTS = 4

        /** Motifs d'attente d'une analyse. */
        const val NO_NETWORK = "Reseau indisponible"
        const val SERVER_BUSY = "Analyse en cours sur le serveur"
    }
}
