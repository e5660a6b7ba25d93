/*
 * Opens reports saved by a background analysis that ReportStage prepares for each test, and checks
 * what the report screen shows and what it keeps. ReportStage is created after the rule has
 * launched the activity, and it is stopped after each test. Reports are reached from Home's
 * preview or from the client record's compare mode. One test swaps in ShadowPdfDocument to read
 * the shared PDF's text from the cache file passed to the share intent.
 */
package com.dordetix.trichoscope.report

import android.content.Intent
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.domain.model.ClinicalAxis
import com.dordetix.trichoscope.domain.model.HairThickness
import com.dordetix.trichoscope.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowPdfDocument

/** The report jobs from the app's start: a report saved by the background analysis, opened from Home. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var stage: ReportStage

    @Before fun start() { stage = ReportStage(compose.activity) }
    @After fun stop() = stage.stop()

    /** Opens the newest analysis from Home's recent analyses. */
    private fun openNewestReport() {
        until { compose.onAllNodesWithContentDescription("Aperçu rapport").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is taken as the newest analysis in Home's list.
        compose.onAllNodesWithContentDescription("Aperçu rapport")[0].performScrollTo().performClick()
        until { compose.shows("Résultats") }
    }

    /**
     * Report content can be below the fold, so the node is scrolled into view before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Confirms the androgenetic alopecia orientation on the open report and waits for its protocol. */
    private fun confirmAlopecia() {
        until { compose.shows("Aucune confirmation") }
        // The orientation picker is opened from its empty-state label.
        click("Aucune confirmation")
        compose.onNodeWithText("Alopécie androgénétique").performClick()
        until { compose.shows("Protocole de soin") }
    }

    @Test
    fun savedReportOpensWithImageResultsFindingsThicknessAndPreviousMeasure() {
        val client = stage.client("Alice Martin")
        // Two analyses are run in order and destructured as older and newer, so the newer report
        // can show the older measure.
        val (older, newer) = stage.analyse(client, MODULE, MODULE, withScales = true)
        openNewestReport()
        val results = newer.results
        compose.onNodeWithContentDescription("Photo 1").assertExists()
        assertTrue(compose.shows("Qualité globale : ${results.overallQuality}"))
        val finding = results.findings.single()
        // captureIndex is zero-based, and the screen numbers photos from 1.
        assertTrue(compose.shows("Photo ${finding.captureIndex + 1} · ${finding.label}"))
        val median = HairThickness.occipitalMedianUm(results.measurements)!!
        // "%.0f" rounds the median to whole micrometres, as the screen shows it.
        assertTrue(compose.shows("%.0f µm, mesuré sur l'occipital".format(median)))
        val previous = older.results.measurements!!.shaft!!.medianUm!!
        assertTrue(compose.shows("Mesure précédente : %.0f µm".format(previous), substring = true))
    }

    @Test
    fun confirmedOrientationBringsProtocolThatStaysAfterReopening() {
        val report = stage.analyse(stage.client("Alice Martin"), MODULE).single()
        openNewestReport()
        confirmAlopecia()
        assertTrue(compose.shows("Attaque · Lotion fortifiante"))
        // The confirmation is written to the stored report, not only shown.
        assertEquals("alopecie_androgenetique", stage.report(report.id)!!.confirmedPathology)

        compose.onNodeWithContentDescription("Retour").performClick()
        // Reopening from Home checks that the protocol comes back from storage.
        openNewestReport()
        assertTrue(compose.shows("Alopécie androgénétique"))
        assertTrue(compose.shows("Attaque · Lotion fortifiante"))
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun sharingWritesPdfOfClientAndResultsHandedToShareIntent() {
        val report = stage.analyse(stage.client("Alice Martin"), MODULE).single()
        openNewestReport()
        confirmAlopecia()
        compose.onNodeWithContentDescription("Partager en PDF").performClick()
        var chooser: Intent? = null
        // Started activities are polled until the share chooser appears.
        until { shadowOf(compose.activity.application).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dordetix.trichoscope.fileprovider", uri.authority)
        // The PDF is read from the cache's reports folder under the name in the content URI.
        val pdf = File(compose.activity.cacheDir, "reports/${uri.lastPathSegment}").readBytes()
        val text = String(pdf, ShadowPdfDocument.WINDOWS)
        assertTrue(text.startsWith("%PDF-"))
        // PDF text operands are parenthesised literals, so each expected value is searched with
        // its parentheses.
        for (expected in listOf("(Alice Martin)", "($MODULE)", "(${report.results.modules.single().levelLabel})")) {
            assertTrue(expected, expected in text)
        }
        // With its protocol the report goes on to a second page; every line stays on its page.
        val pages = Regex("/Count (\\d+)").find(text)!!.groupValues[1].toInt()
        // The footer on the last page shows the page total taken from /Count.
        assertTrue("(Page $pages / $pages)" in text && pages > 1)
        // Every Td's vertical operand must fall inside the checked range, so no line is placed off
        // its page.
        assertTrue(Regex("Tf \\S+ (\\S+) Td").findAll(text).all { it.groupValues[1].toFloat() in 20f..842f })
    }

    @Test
    fun twoAnalysesOfClientOpenSideBySideFromClientRecordCompareMode() {
        val client = stage.client("Alice Martin")
        val before = stage.analyse(client, MODULE).single()
        // withScales on the second analysis makes its squames level differ from the first one's.
        val after = stage.analyse(client, MODULE, withScales = true).single()
        until { compose.shows("Alice Martin") }
        compose.onAllNodesWithText("Alice Martin")[0].performClick()
        until { compose.shows("Analyses (2)") }
        compose.onNodeWithText("Comparer").performClick()
        // Two analyses are picked by their module label, one per list entry.
        compose.onAllNodesWithText("Bilan global")[0].performClick()
        compose.onAllNodesWithText("Bilan global")[1].performClick()
        compose.onNodeWithText("Comparer ces deux analyses").performClick()
        until { compose.shows("Comparaison") && compose.shows("Avant") }
        assertTrue(compose.shows("Après"))
        val squames = listOf(before, after).map { report ->
            report.results.modules.single().blocks.first { it.axis == ClinicalAxis.SQUAMES }.level
        }
        assertNotEquals(squames[0], squames[1])
        // The comparison shows the two squames labels joined by an arrow, before then after.
        assertTrue(compose.shows(squames.joinToString(" → ") { it.label }))
    }
}
