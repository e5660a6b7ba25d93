/*
 * Runs the queue end to end against BackendStub with the app enrolled and a real WorkManager from
 * EnrolledApp. Captures are queued through queueSession, work is started either by schedule or by
 * the UI, and the test waits until reports appear and the pending table empties. One test stops
 * the backend to leave captures failing, then uses the queue tab to abandon one session and
 * relaunch the other once a new backend is enrolled.
 */
package com.dordetix.trichoscope.queue

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.data.backend.AnalysisIdentity
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** The queue's jobs from the app's start: background analysis, end of session, upload queue. */
@RunWith(RobolectricTestRunner::class)
class QueueJobsTest {
    /**
     * Order 0 makes the compose rule the outer one, so the activity exists when EnrolledApp.before
     * enrolls through it.
     */
    @get:Rule(order = 0) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 1) val bench = EnrolledApp(compose)

    /**
     * The match uses substring, so partial texts such as counts inside a sentence are found.
     */
    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun queuedSessionIsAnalysedInTheBackgroundAndItsReportShowsOnHome() {
        val client = newClient("Alice Fond")
        val session = queueSession(client, ScalpZone.FRONTAL, ScalpZone.VERTEX)
        runBlocking { singleton<AnalysisQueue>().schedule() }
        // Both conditions are needed: the report is saved before the pending rows are removed.
        until(60_000) { reportsOf(client.id).isNotEmpty() && pending().isEmpty() }
        val report = reportsOf(client.id).single()
        // The report id comes only from session and module, so a resubmitted session maps to the
        // same report.
        assertEquals(AnalysisIdentity.forSession(session, MODULE), report.id)
        // Both zones of the session end up as captures in one report.
        assertEquals(2, report.captures.size)
        until { compose.onAllNodesWithContentDescription("Aperçu rapport").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun endOfSessionFollowsTheUploadsToTheClientsRecord() {
        val client = newClient("Berthe Seance")
        queueSession(client, ScalpZone.APEX)
        compose.onNode(hasText("Analyser") and isSelectable()).performClick()
        compose.onNodeWithText("Capturer").performClick()
        shows("Terminer la séance")
        compose.onNodeWithText("Terminer la séance").performScrollTo().performClick()
        // The progress line counts analyses out of the one queued session.
        shows("analyse(s) sur 1")
        shows("1 analyse(s) terminée(s).")
        compose.onNodeWithText("Voir le rapport du client").performClick()
        shows("Analyses (1)")
    }

    @Test
    fun queueShowsWaitingSessionsWhileTheBackendIsDownThenRetriesAndDiscards() {
        // The port is kept so that the restarted backend answers at the URL the app already
        // stores.
        val port = bench.backend.port()
        bench.backend.stop()
        val dropped = newClient("Dora Abandon")
        queueSession(dropped, ScalpZone.VERTEX)
        val waiting = newClient("Carla Attente")
        queueSession(waiting, ScalpZone.FRONTAL)
        // The image path is read before abandoning, to check afterwards that its file was deleted.
        val droppedImage = File(pending().single { it.clientId == dropped.id }.imageUri.removePrefix("file://"))
        // With no backend the run ends ENQUEUED, which means a retry.
        assertEquals(WorkInfo.State.ENQUEUED, runWork())
        assertTrue(pending().all { it.lastError != null })

        compose.onNode(hasText("File d'attente") and isSelectable()).performClick()
        shows("Le serveur ne répond pas")
        shows("Dora Abandon")
        shows("En attente d'internet")

        // The first Abandonner button is expected to belong to the dropped client's session, as
        // checked after the confirmation.
        compose.onAllNodesWithText("Abandonner")[0].performScrollTo().performClick()
        shows("Abandonner 1 capture(s) ?")
        // hasAnyAncestor(isDialog()) picks the confirm button inside the dialog, not the list
        // button with the same text.
        compose.onNode(hasText("Abandonner") and hasAnyAncestor(isDialog())).performClick()
        until { pending().none { it.clientId == dropped.id } && !droppedImage.exists() }

        bench.backend = BackendStub.start(port, CODE)
        enrollHere(compose.activity, bench.backend) // the stand-in forgets its devices when it stops
        // Existing work ids are recorded so that only the run started by Relancer is awaited.
        val before = workIds()
        compose.onNodeWithText("Relancer").performScrollTo().performClick()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitNewWork(before))
        shows("Rien n'attend.")
        assertEquals(1, reportsOf(waiting.id).size)
    }
}
