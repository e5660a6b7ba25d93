/*
 * Checks that a report whose analysis was submitted to an enrolled BackendStub opens as a
 * printable page in a WebView. Both sides are seeded first: the client is saved and pushed, one
 * JPEG capture is submitted, and the test polls until the server is done. It then saves a local
 * AnalysisReport under the same id, so the report screen lists it. The test clicks through to the
 * printable report, waits until the WebView has received HTML, and checks the page text and base
 * URL. webView finds that WebView in the activity's view tree.
 */
package com.dordetix.trichoscope.backend

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.AnalysisGateway
import com.dordetix.trichoscope.domain.usecase.AnalysisSubmission
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.OutgoingCapture
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.untilLater
import com.dordetix.trichoscope.until
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The printable report of an analysis submitted to the server opens from the report screen. */
@RunWith(RobolectricTestRunner::class)
class ServerReportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun printableReportOpensFromServer() {
        val backend = enrolledBackend(compose.activity)
        try {
            val client = Client("c-report", "Inès Garnier", createdAt = Instant.now())
            // The PNG frame is decoded and re-encoded as JPEG into memory, the form the capture
            // carries. It is sent with 640 and 480 as its size.
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(ImageIO.read(File("stubs/probe-frame.png")), "jpg", it) }
            val gateway = singleton<AnalysisGateway>()
            runBlocking {
                singleton<ClientRepository>().save(client)
                singleton<ClientGateway>().push(client)
                gateway.submit(AnalysisSubmission("a-report", client.id, "s-1", "diagnostic", Instant.now(),
                    listOf(OutgoingCapture(ScalpZone.FRONTAL, LightMode.WHITE, Magnification.CLOSE, jpeg.toByteArray(), 640, 480))))
            }
            // Waits for the server to report the analysis done before the report screen is used.
            until { runBlocking { gateway.poll("a-report").isDone } }
            val result = AnalysisResult(emptyList(), "bonne", 0.9f)
            runBlocking {
                // The local report uses the submission id a-report, which ties it to the analysis
                // on the server.
                singleton<AnalysisReportRepository>().save(
                    AnalysisReport("a-report", client.id, Instant.now(), "", "diagnostic", result, 0.9f, false))
            }

            compose.untilShown(hasContentDescription("Aperçu rapport"))
            // Scrolling first brings the node into the visible part of its container so the click
            // lands.
            compose.onNode(hasContentDescription("Aperçu rapport")).performScrollTo().performClick()
            compose.untilShown("Rapport imprimable")
            compose.onNode(hasText("Rapport imprimable")).performScrollTo().performClick()
            compose.untilShown("Rapport TricoScope")
            // Robolectric's WebView shadow records the last loadDataWithBaseURL call. It stays
            // null until the screen has loaded the page, and the WebView itself may not exist yet,
            // hence the safe call.
            untilLater { webView(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
            val page = shadowOf(webView(compose.activity.window.decorView)).lastLoadDataWithBaseURL
            assertTrue(page.data.contains("Rapport d'analyse") && page.data.contains("Inès Garnier") && page.data.contains("Axes cliniques"))
            // The page is loaded with the backend's URL as its base, so relative links in it
            // resolve against the server.
            assertEquals(backend.url(), page.baseUrl)
        } finally {
            backend.stop()
        }
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, otherwise the first WebView
     * found among its children in order, or null.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
