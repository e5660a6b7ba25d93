/*
 * Runs MainActivity under Robolectric and checks client screens and client storage. Tests seed
 * clients, reports and queued captures straight through the app's singletons, then wait with until
 * or untilLater for Home, the Clients tab or the client record to show them. Some tests touch the
 * UI only through tabs, text fields and clicks. Others call ClientRepository and
 * AnalysisReportRepository directly inside runBlocking to check what survives saves, server copies
 * and deletes.
 */
package com.dordetix.trichoscope.clients

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.data.queue.AnalysisQueue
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
import com.dordetix.trichoscope.domain.model.RegionalComparison
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.model.ZoneMeasurement
import com.dordetix.trichoscope.domain.model.ZoneQuality
import com.dordetix.trichoscope.domain.model.ZoneQualityStatus
import com.dordetix.trichoscope.domain.model.ZoneRatio
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore
import com.dordetix.trichoscope.until
import com.dordetix.trichoscope.untilLater
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, the Clients tab, creating a client and the client record, on the app's own Room database. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * A new activity is launched for each test, and every helper below runs inside a test method
     * after that launch.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored fields, so each use looks the repository up at call time,
     * after the rule has started the app.
     */
    private val clients get() = singleton<ClientRepository>()
    private val reports get() = singleton<AnalysisReportRepository>()

    /**
     * fetchSemanticsNodes returns a list rather than asserting, so this check never throws and can
     * be polled by until while the screen loads.
     */
    private fun seen(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Adding isSelectable matches the tab itself, so a plain label with the same title is not
     * picked.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /**
     * The id is built from the name, so two calls with the same name write the same id. The fixed
     * createdAt keeps seeded rows identical from run to run.
     */
    private fun client(name: String) =
        Client(id = "id-$name", name = name, createdAt = Instant.ofEpochMilli(1_700_000_000_000))
            .also { runBlocking { clients.save(it) } }

    /**
     * The saved report is returned so tests can copy it and save it again.
     */
    private fun report(id: String, clientId: String) = runBlocking {
        singleton<SaveAnalysisReportUseCase>().execute(
            id = id, clientId = clientId, imageUri = "file:///$id.jpg", moduleId = "trichoscopie",
            results = AnalysisResult(modules = emptyList(), overallQuality = "bonne", imageConfidence = 0.9f),
        )
    }

    private fun enqueue(clientId: String) = runBlocking {
        // Queues one capture in a fixed session at ScalpZone.OTHER. Home's pending count and the
        // record's waiting-session line both read this queue.
        singleton<AnalysisQueue>().enqueue(clientId, "session-1", "trichoscopie", ScalpZone.OTHER, "file:///q.jpg")
    }

    @Test
    fun homeShowsRecentClientsAnalysesAndPendingCount() {
        val alice = client("Alice")
        client("Bruno")
        report("r1", alice.id)
        enqueue(alice.id)
        // Bruno has no report, so seeing him together with the pending count shows that both lists
        // have loaded before Alice's matches are counted.
        until { seen("Bruno") && seen("1 capture") }
        // Alice shows as a recent client and as the client of the recent analysis.
        assertEquals(2, compose.onAllNodesWithText("Alice").fetchSemanticsNodes().size)
    }

    @Test
    fun clientsTabFiltersByTypedName() {
        client("Alice Martin")
        client("Bruno Petit")
        tab("Clients").performClick()
        // The list must be loaded before typing so the filter acts on rows that are shown.
        untilLater(10_000) { seen("Alice Martin") && seen("Bruno Petit") }
        // The search field is the only editable node on this tab. The lower-case fragment still
        // keeps the matching row, so the filter ignores case and matches inside the name.
        compose.onNode(hasSetTextAction()).performTextInput("mart")
        // Waiting for the other row to disappear, then checking the match is still there, keeps
        // the test from passing on a list that is simply empty.
        untilLater(10_000) { !seen("Bruno Petit") }
        assertTrue(seen("Alice Martin"))
    }

    @Test
    fun newClientIsListedSelectedAndOnHome() {
        tab("Clients").performClick()
        compose.onNodeWithContentDescription("Nouveau client").performClick()
        // An empty name is refused: the dialog does not create.
        compose.onNodeWithText("Créer").assertIsNotEnabled()
        // Each field is found by its label text together with hasSetTextAction.
        compose.onNode(hasSetTextAction() and hasText("Nom")).performTextInput("Chloé Durand")
        compose.onNode(hasSetTextAction() and hasText("Téléphone")).performTextInput("0611")
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("chloe@example.org")
        compose.onNode(hasSetTextAction() and hasText("Notes")).performTextInput("cuir sensible")
        compose.onNodeWithText("Créer").performClick()
        // The session header shows the new client is already selected. The contact line joins
        // phone and e-mail with " · ".
        untilLater(10_000) { seen("Séance : Chloé Durand") && seen("0611 · chloe@example.org") }
        // The created id is generated by the app, so it is read back from the selection store.
        val created = singleton<SelectedClientStore>().selected.value!!
        // The notes are not on this screen, so they are checked in the repository.
        assertEquals("cuir sensible", runBlocking { clients.getById(created.id).first() }!!.notes)

        tab("Accueil").performClick()
        // The new client also appears among Home's recent clients.
        until { seen("Chloé Durand") }
    }

    @Test
    fun clientRecordShowsAnalysesOpensQueueAndSelectsForSession() {
        val alice = client("Alice")
        report("r1", alice.id)
        // A second client with its own report checks that the record filters by client.
        report("r2", client("Bruno").id)
        enqueue(alice.id)
        tab("Clients").performClick()
        untilLater(10_000) { seen("Alice") }
        compose.onNodeWithText("Alice").performClick()
        // Only Alice's own analysis is listed.
        until { seen("Analyses (1)") && seen("1 séance en attente") }

        // The waiting-session line leads to the queue tab.
        compose.onNodeWithText("1 séance en attente").performClick()
        tab("File d'attente").assertIsSelected()
        // Back returns to the client record, where the select button is.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        until { seen("Sélectionner") }
        compose.onNodeWithText("Sélectionner").performClick()
        // The selection is updated asynchronously, so the test waits for it before checking the
        // tab.
        until { singleton<SelectedClientStore>().selected.value?.id == alice.id }
        // Selecting for a session also switches to the Analyser tab.
        tab("Analyser").assertIsSelected()
    }

    @Test
    fun editingOrPullingAClientKeepsItsReportsAndAReportSavesAgain() = runBlocking {
        val alice = client("Alice")
        val saved = report("r1", alice.id)
        // A local re-save of the same id must keep the attached report.
        clients.save(alice.copy(name = "Alice B."))
        // saveFromServer returns true when it accepts a copy. An updatedAt 60 s after now makes
        // the server copy newer than the local edit.
        assertTrue(clients.saveFromServer(alice.copy(name = "Alice C.", updatedAt = Instant.now().plusSeconds(60))))
        assertEquals(listOf("r1"), reports.getAllForClient(alice.id).first().map { it.id })

        // Saving an existing report id again updates that report.
        reports.save(saved.copy(confirmedPathology = "alopecie"))
        assertEquals("alopecie", reports.getById("r1").first()!!.confirmedPathology)

        // The CASCADE key is live: deleting the client takes its reports with it.
        clients.delete(alice.id)
        assertTrue(reports.getAllForClient(alice.id).first().isEmpty())
    }

    @Test
    fun reportKeepsItsCapturesFindingsAndMeasuresThroughTheDatabase() = runBlocking {
        val alice = client("Alice")
        // Every nested value is filled so that any field lost in the database mapping breaks the
        // equality at the end of the test.
        val shaft = ShaftMetrics(true, null, 62f, 63f, 55f, 70f, 15f, 0.2f, 40)
        val results = AnalysisResult(
            modules = listOf(AnalysisModule("trichoscopie", listOf(ClinicalBlock(ClinicalAxis.SQUAMES, BlockLevel.MARQUE, "fines")), "modéré", "desc", listOf("shampooing doux"))),
            overallQuality = "bonne", imageConfidence = 0.7f, criteriaStrength = 0.6f,
            imageQuality = ImageQuality(80, true, listOf("flou léger")),
            measurements = Measurements(
                true, 1, null, 4.5f, 3.2f, 2, 1, "vertex", 0.9f, shaft, Coverage(41f, 12f),
                listOf(ZoneMeasurement("vertex", 1, 0.9f, shaft, null)),
                listOf(ZoneQuality("vertex", ZoneQualityStatus.MESURABLE, 0.9f)),
                RegionalComparison("occiput", 70f, listOf(ZoneRatio("vertex", 62f, 0.89f)), null),
            ),
            findings = listOf(Finding(1, "squames", FindingSeverity.ISSUE, BoundingBox(0.1f, 0.2f, 0.3f, 0.4f))),
        )
        val report = AnalysisReport(
            id = "r2", clientId = alice.id, capturedAt = Instant.ofEpochMilli(1_700_000_100_000), imageUri = "file:///a.jpg",
            moduleId = "trichoscopie", results = results, aiConfidence = 0.7f, isOfflineFallback = true,
            captures = listOf(ReportCapture("file:///a.jpg", ScalpZone.VERTEX, LightMode.WHITE), ReportCapture("file:///b.jpg", ScalpZone.OCCIPITAL, LightMode.VIOLET)),
            acquisitionProfile = AcquisitionProfile.MALE,
        )
        reports.save(report)
        // Data-class equality compares the whole tree, including both captures, their light modes
        // and the acquisition profile.
        assertEquals(report, reports.getById("r2").first())
    }

    @Test
    fun serverCopyNeverOverwritesANewerLocalEdit() = runBlocking {
        val alice = client("Alice")
        val local = clients.getById(alice.id).first()!!
        // A server copy 60 s older than the stored updatedAt is refused, and the call returns
        // false.
        assertFalse(clients.saveFromServer(alice.copy(name = "Old", updatedAt = local.updatedAt.minusSeconds(60))))
        // A sync of an older copy leaves the newer edit pending.
        clients.markSynced(local.copy(updatedAt = local.updatedAt.minusSeconds(1)))
        // The stored edit is newer than the timestamp passed to markSynced, so the client stays
        // pending.
        assertEquals(listOf("Alice"), clients.pending().map { it.name })
        // Marking with the exact stored updatedAt clears it from pending.
        clients.markSynced(local)
        assertTrue(clients.pending().isEmpty())
    }
}
