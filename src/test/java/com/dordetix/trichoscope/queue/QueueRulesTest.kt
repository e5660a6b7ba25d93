/*
 * Checks retry and abandonment rules by driving the real AnalysisWorker once per runWork and
 * reading the pending table and SessionShot statuses. The settings repository is switched between
 * a dead URL, a revoked token and a backend answering 500 to produce each kind of failure. runWork
 * returning ENQUEUED means a retry, and SUCCEEDED means the run ended with nothing left to retry.
 * An unreachable backend does not spend attempts, while refusals do until MAX_ATTEMPTS.
 */
package com.dordetix.trichoscope.queue

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.SUCCEEDED
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.backend.answering
import com.dordetix.trichoscope.backend.url
import com.dordetix.trichoscope.data.backend.AnalysisIdentity
import com.dordetix.trichoscope.data.backend.BackendApi
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.until
import com.dordetix.trichoscope.ui.screen.session.SessionShot
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** The rules the queue's jobs rest on, through the real AnalysisWorker run by the app's WorkManager. */
@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    @get:Rule(order = 0) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 1) val bench = EnrolledApp(compose)
    /**
     * This is a getter, so each use looks the repository up after the app has started.
     */
    private val settings get() = singleton<SettingsRepository>()

    /** The queued captures as the end-of-session screen shows them. */
    private fun shots() = pending().map { SessionShot(it.id, it.zone, it.attempts, it.lastError) }

    @Test
    fun unreachableBackendDefersWhileRefusalsSpendAttemptsUntilTheSessionIsAbandoned() {
        queueSession(newClient("Eve Essais"), ScalpZone.FRONTAL, ScalpZone.VERTEX)
        // Fresh captures show the waiting status.
        assertEquals(listOf("En attente", "En attente"), shots().map { it.status })
        // Starting on port 0 and stopping at once gives a URL that nothing listens on.
        val dead = BackendStub.start(0, CODE).also { it.stop() }.url()
        runBlocking { settings.setBackendUrl(dead) }
        until { settings.settings.value.backendUrl == dead }
        assertEquals(ENQUEUED, runWork())
        // A network failure does not spend attempts.
        assertEquals(listOf(0, 0), pending().map { it.attempts })
        assertTrue(shots().all { it.isWaitingForNetwork })

        runBlocking {
            settings.setBackendUrl(bench.backend.url())
            // The URL is valid again, but the bad token makes the backend refuse with HTTP 401,
            // which does spend attempts.
            settings.setDeviceToken("revoked")
        }
        until { settings.settings.value.deviceToken == "revoked" }
        repeat(AnalysisQueue.MAX_ATTEMPTS - 1) { assertEquals(ENQUEUED, runWork()) }
        // Here MAX_ATTEMPTS - 1 runs leave 3 attempts on each capture.
        assertEquals(listOf(3, 3), pending().map { it.attempts })
        assertTrue(shots().all { it.isFailed && it.status.startsWith("Échec : fiche refusée : HTTP 401") })
        // The last attempt abandons the session: kept with its reason, no more retries.
        assertEquals(SUCCEEDED, runWork())
        // A second run after abandonment still succeeds, and the count stays 4, so abandoned
        // captures are not tried again.
        assertEquals(SUCCEEDED, runWork())
        assertEquals(listOf(4, 4), pending().map { it.attempts })

        // retryEverything resets attempts and status for every capture.
        runBlocking { singleton<AnalysisQueue>().retryEverything() }
        assertEquals(listOf(0, 0), pending().map { it.attempts })
        assertEquals(listOf("En attente", "En attente"), shots().map { it.status })
    }

    @Test
    fun aResubmittedSessionKeepsItsIdentityAndIsNotDuplicated() {
        val client = newClient("Fanny Reprise")
        val session = queueSession(client, ScalpZone.APEX)
        assertEquals(SUCCEEDED, runWork())
        // The same session comes back, as after an answer lost on the way.
        queueSession(client, ScalpZone.APEX, session = session)
        assertEquals(SUCCEEDED, runWork())
        // Only one report exists locally, under the session's identity.
        assertEquals(listOf(AnalysisIdentity.forSession(session, MODULE)), reportsOf(client.id).map { it.id })
        // The backend also holds a single analysis for the client.
        assertEquals(1, runBlocking { singleton<BackendApi>().listAnalyses(client.id) }.analyses.size)
    }

    @Test
    fun capturesWhoseImagesAreGoneAreLeftOutAndAnEmptySessionIsDropped() {
        val partial = newClient("Gina Partielle")
        queueSession(partial, ScalpZone.FRONTAL, ScalpZone.OCCIPITAL)
        val empty = newClient("Hana Vide")
        queueSession(empty, ScalpZone.VERTEX)
        // All images of the second client's session and the occipital image of the first client's
        // session are deleted.
        pending().filter { it.clientId == empty.id || it.zone == ScalpZone.OCCIPITAL.id }
            .forEach { File(it.imageUri.removePrefix("file://")).delete() }
        assertEquals(SUCCEEDED, runWork())
        // Both sessions leave the queue: the partial one is analysed, and the empty one is
        // dropped.
        assertEquals(emptyList<Any>(), pending())
        assertEquals(listOf(ScalpZone.FRONTAL), reportsOf(partial.id).single().captures.map { it.zone })
        assertEquals(emptyList<Any>(), reportsOf(empty.id))
    }

    @Test
    fun anAnalysisTheBackendRefusesIsAbandonedAtOnce() {
        queueSession(newClient("Iris Illisible"), ScalpZone.VERTEX)
        // Three bytes replace the JPEG, so no capture is readable.
        File(pending().single().imageUri.removePrefix("file://")).writeBytes(byteArrayOf(1, 2, 3))
        assertEquals(SUCCEEDED, runWork())
        // A single run sets attempts straight to MAX_ATTEMPTS, abandoning the capture without
        // retries.
        assertEquals(listOf(AnalysisQueue.MAX_ATTEMPTS), pending().map { it.attempts })
        assertTrue(shots().single().status.endsWith("aucune image lisible"))
    }

    @Test
    fun anHttpErrorWhileWaitingForTheVerdictDefersTheSession() {
        val client = newClient("Jade Attente")
        queueSession(client, ScalpZone.VERTEX)
        val before = workIds()
        // The work starts before the failing server is set, so the upload reaches the real backend
        // first.
        runBlocking { singleton<AnalysisQueue>().schedule(force = true) }
        // Once the backend lists the analysis, only the wait for the verdict is left.
        until { runBlocking { singleton<BackendApi>().listAnalyses(client.id) }.analyses.isNotEmpty() }
        val failing = answering(500)
        try {
            runBlocking { settings.setBackendUrl(failing.url()) }
            assertEquals(ENQUEUED, awaitNewWork(before))
        } finally {
            // The 500 server is stopped in finally, so it stops even when the wait fails.
            failing.stop(0)
        }
        // The HTTP error while waiting defers the capture without spending an attempt.
        assertEquals(listOf(0), pending().map { it.attempts })
    }
}
