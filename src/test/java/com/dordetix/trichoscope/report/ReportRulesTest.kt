/*
 * Checks the report rules through ReportViewModel and ComparisonViewModel, each reading and
 * writing the app's repositories obtained with singleton. The reports come from one of two
 * sources. The protocol tests build a ReportStage, which enrolls the app with a BackendStub and
 * lets WorkManager run a real analysis; each test must stop it in finally. The previous-measure,
 * comparison and sharing tests instead write reports straight through SaveAnalysisReportUseCase
 * with saved(), and no backend is involved. Those reports all belong to one lazily created client.
 */
package com.dordetix.trichoscope.report

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.ShaftMetrics
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase
import com.dordetix.trichoscope.pointAt
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.ui.screen.compare.ComparisonUiState
import com.dordetix.trichoscope.ui.screen.compare.ComparisonViewModel
import com.dordetix.trichoscope.ui.screen.report.PreviousMeasure
import com.dordetix.trichoscope.ui.screen.report.ProtocolState
import com.dordetix.trichoscope.ui.screen.report.ReportViewModel
import com.dordetix.trichoscope.until
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** The rules the report jobs rest on: protocol states, previous-measure choice, comparison, share fallback. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    /**
     * Launches MainActivity for each test; its activity scopes the report view models and is the
     * context for enrolment, backend pointing and sharing.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A fixed clock, so capture times follow from daysBefore alone: 6 gives 2025-05-26T10:00Z, and
     * -1 gives 2025-06-02, a report later than today's.
     */
    private val now = Instant.parse("2025-06-01T10:00:00Z")
    /**
     * Lazy, so the client is saved only when a test first calls saved(); the ReportStage tests
     * make their own clients and never create this one.
     */
    private val client by lazy {
        Client(id = "client-1", name = "Alice Martin", createdAt = now).also { runBlocking { singleton<ClientRepository>().save(it) } }.id
    }

    /**
     * ViewModelProvider keys the instance on the activity's store, so repeated calls within one
     * test return the same ReportViewModel.
     */
    private fun reportViewModel() = ViewModelProvider(compose.activity)[ReportViewModel::class.java]

    /** A report saved as the worker saves it, measured on [zone] by [method] with [sharpness]. */
    private fun saved(
        daysBefore: Long, medianUm: Float = 60f, sharpness: Float = 0.70f, zone: String = "occipital",
        method: Int = 1, module: String = MODULE,
    ): AnalysisReport = runBlocking {
        // Writes the report directly with an empty image and no module results; only the
        // measurements and the overall quality "bonne" matter to the tests below.
        singleton<SaveAnalysisReportUseCase>().execute(
            id = UUID.randomUUID().toString(), clientId = client, imageUri = "", moduleId = module,
            results = AnalysisResult(
                modules = emptyList(), overallQuality = "bonne", imageConfidence = 0.8f,
                measurements = Measurements(
                    measured = true, method = method, zone = zone, sharpness = sharpness,
                    shaft = ShaftMetrics(measurable = true, medianUm = medianUm),
                ),
            ),
            capturedAt = now - Duration.ofDays(daysBefore),
        )
    }

    @Test
    fun protocolFailsWhileBackendUnreachableThenRetryBringsItAndClearRemovesIt() {
        val stage = ReportStage(compose.activity)
        try {
            // One analysis of MODULE, run by the worker against the live stage backend, gives a
            // report with real results to orient.
            val report = stage.analyse(stage.client("Alice Martin"), MODULE).single()
            val viewModel = reportViewModel()
            val state = { viewModel.uiState.value }
            viewModel.loadSavedReport(report.id)
            until { state().catalogue.isNotEmpty() }

            // A stub started and stopped at once leaves a port with nothing listening, so every
            // call the app makes there fails to connect.
            pointAt(compose.activity, BackendStub.start(0, ReportStage.CODE).apply { stop() }.url())
            viewModel.confirmPathology("alopecie_androgenetique")
            // Checked with no wait, so confirmPathology must switch to Loading before it returns.
            assertEquals(ProtocolState.Loading, state().protocolState)
            until { state().protocolState is ProtocolState.Unavailable }
            // The orientation is not kept when its protocol could not be fetched; the stored
            // report holds an empty string, not null.
            assertEquals("", stage.report(report.id)!!.confirmedPathology)

            pointAt(compose.activity, stage.backend.url())
            viewModel.retryProtocol()
            // Switching back to the live backend alone does nothing; the retry is what fetches the
            // protocol and stores it in the report.
            until { state().protocol != null }
            assertEquals(ProtocolState.Idle, state().protocolState)
            assertEquals("Miniaturisation capillaire", stage.report(report.id)!!.protocol!!.mainProblem!!.title)

            // A pathology whose catalogue entry has no protocol keeps the orientation, without protocol.
            viewModel.confirmPathology("dermite_seborrheique")
            // The stub records this code but sends a reason instead of a protocol, so the state
            // ends Unavailable while the orientation is saved.
            until { state().protocolState is ProtocolState.Unavailable }
            assertEquals("dermite_seborrheique", stage.report(report.id)!!.confirmedPathology)

            viewModel.clearPathology()
            until { stage.report(report.id)!!.confirmedPathology.isEmpty() }
            // With no confirmed pathology, a retry has nothing to fetch; both asserts run at once,
            // so it must settle to Idle with no protocol synchronously.
            viewModel.retryProtocol()
            assertEquals(ProtocolState.Idle, state().protocolState)
            assertNull(state().protocol)
        } finally {
            stage.stop()
        }
    }

    @Test
    fun aLateProtocolReplyIsDroppedAndFailedWritesAreShown() {
        val stage = ReportStage(compose.activity)
        try {
            val client = stage.client("Alice Martin")
            val report = stage.analyse(client, MODULE).single()
            val viewModel = reportViewModel()
            val state = { viewModel.uiState.value }
            viewModel.loadSavedReport(report.id)
            until { state().catalogue.isNotEmpty() }

            // The orientation is cleared before the server's reply to its confirmation comes back.
            viewModel.confirmPathology("alopecie_androgenetique")
            // Clearing at once means the confirmation's reply arrives after the clear; the checks
            // below require that reply to change neither the stored report nor the shown protocol.
            viewModel.clearPathology()
            // About three seconds in all, long enough for both server replies to land before the
            // stored report is checked.
            Thread.sleep(1_000)
            val settled = System.currentTimeMillis() + 2_000
            until { System.currentTimeMillis() > settled }
            assertEquals("", stage.report(report.id)!!.confirmedPathology)
            assertNull(state().protocol)

            // The client is deleted, and the report with it: the report can no longer be written.
            runBlocking { singleton<ClientRepository>().delete(client.id) }
            // The confirmation fails as before, leaving the pathology Unavailable.
            viewModel.confirmPathology("alopecie_androgenetique")
            until { state().protocolState is ProtocolState.Unavailable }
            viewModel.clearPathology()
            // The clear's write to the deleted report fails, and that failure must surface as an
            // error message instead of passing silently.
            until { state().errorMessage != null }
        } finally {
            stage.stop()
        }
    }

    @Test
    fun previousMeasureIsTheNewestEarlierComparableOne() {
        // Comparable but older than the 6-day report, so the newest-first rule must pass it over.
        saved(daysBefore = 10, medianUm = 50f)
        val chosen = saved(daysBefore = 6, medianUm = 55f, sharpness = 0.75f)
        saved(daysBefore = 5, sharpness = 0.90f) // sharpness too far from today's
        saved(daysBefore = 4, zone = "vertex")
        saved(daysBefore = 3, method = 2)
        saved(daysBefore = 2, sharpness = 0.61f) // too blurry to compare
        saved(daysBefore = -1) // later
        val viewModel = reportViewModel()
        // Today's report uses the defaults: 60 µm, sharpness 0.70, occipital, method 1; each other
        // report differs from it in one point.
        val current = saved(daysBefore = 0)
        viewModel.loadSavedReport(current.id)
        until { viewModel.uiState.value.previous != null }
        // The chosen report is six days old: sharpness 0.75 is 0.05 from today's, unlike 0.90, and
        // it shares zone and method. The measure carries its 55 µm median, its capture time and
        // its zone.
        assertEquals(PreviousMeasure(55f, chosen.capturedAt, "occipital"), viewModel.uiState.value.previous)
    }

    @Test
    fun comparisonWantsTwoDistinctAnalysesOfOneModuleOldestFirst() {
        val older = saved(daysBefore = 30)
        val newer = saved(daysBefore = 1)
        val other = saved(daysBefore = 2, module = "follicle")
        fun compare(first: String, second: String): ComparisonUiState {
            // The two ids reach the view model through SavedStateHandle, as navigation arguments
            // would; a fresh instance is built for each pair.
            val handle = SavedStateHandle(mapOf(ComparisonViewModel.ARG_FIRST_ID to first, ComparisonViewModel.ARG_SECOND_ID to second))
            val viewModel = ComparisonViewModel(handle, singleton<AnalysisReportRepository>())
            until { viewModel.uiState.value != ComparisonUiState.Loading }
            return viewModel.uiState.value
        }
        // The same id twice is refused before any module comparison.
        assertEquals(ComparisonUiState.Unavailable("Il faut deux analyses distinctes."), compare(older.id, older.id))
        assertEquals(ComparisonUiState.Unavailable("Analyse introuvable."), compare(older.id, "missing"))
        assertEquals(
            ComparisonUiState.Unavailable("Les deux analyses doivent porter sur le même module."),
            compare(newer.id, other.id),
        )
        // The newer id is passed first on purpose.
        val ready = compare(newer.id, older.id) as ComparisonUiState.Ready
        // before and after follow capture time, not argument order: the 30-day report comes first.
        assertEquals(listOf(older.id, newer.id), listOf(ready.comparison.before.id, ready.comparison.after.id))
    }

    /** Robolectric's own PdfDocument can make no document ("document is closed!"): sharing falls back to text. */
    @Test
    fun sharingFallsBackToTextWhenThePdfCannotBeMade() {
        val report = saved(daysBefore = 0)
        val viewModel = reportViewModel()
        viewModel.loadSavedReport(report.id)
        until { viewModel.uiState.value.report != null }
        // Share receives the activity that starts the chooser.
        viewModel.share(compose.activity)
        var chooser: Intent? = null
        // The shadow application records started activities, and the first one is the chooser that
        // share opened.
        until { shadowOf(compose.activity.application).nextStartedActivity?.also { chooser = it } != null }
        // A chooser wraps the intent to send in EXTRA_INTENT; the type and text are read from that
        // inner intent.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        // "bonne" is the overall quality that saved() writes, so the text fallback carries the
        // report's own content.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Qualité globale : bonne"))
        // The PDF failure is absorbed by the fallback and never shown to the user as an error.
        assertNull(viewModel.uiState.value.errorMessage)
    }
}
