/*
 * Drives the capture flow through MainActivity's screens, with a ProbeStub sending frames to the
 * app over UDP port 8800. openCapture is the common start. It stores the probe host, starts the
 * stub unless asked not to, and selects a new client on the Analyser tab. It then picks a module
 * and opens the capture screen. Tests act through visible texts and read the queued rows from
 * PendingAnalysisDao. After each test the activity is destroyed and the stub stopped. releasePort
 * then waits until port 8800 can be bound again, since the next test's capture socket needs it.
 */
package com.dordetix.trichoscope.capture

import android.app.Application
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.data.db.PendingAnalysisDao
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.ui.screen.capture.GuidedPath
import com.dordetix.trichoscope.ui.screen.clients.ClientsViewModel
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore
import com.dordetix.trichoscope.until
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.ProbeStub

/** Analysis start and guided capture, from the app's screens, with frames from the probe stand-in. */
@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Null until a probe is started, as some tests start it late or not at all.
     */
    private var probe: ProbeStub? = null
    private val frame = File("stubs/probe-frame.png")

    /**
     * Matches a visible text fragment or a content description, so both labels and icons count.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onNode(hasText(text, substring = true)).performScrollTo().performClick()

    /** Lets the device's clock run past the stream's restart grace. */
    private fun elapse() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Rows are sorted by creation time so they can be compared with the order of the shots.
     */
    private fun queued() = runBlocking { singleton<PendingAnalysisDao>().all() }.sortedBy { it.createdAt }

    private fun startProbe(image: File) {
        probe = ProbeStub.start("127.0.0.2", 8800, image)
    }

    /** Points the app at the stand-in, selects a client and opens the capture of [module]. */
    private fun openCapture(image: File? = frame, module: String = "Bilan global") {
        val settings = singleton<SettingsRepository>()
        runBlocking { settings.setDeviceHost("127.0.0.2") }
        // Waits until the stored host shows in the settings before the stub starts and any screen
        // opens.
        until { settings.settings.value.deviceHost == "127.0.0.2" }
        image?.let(::startProbe)
        compose.waitForIdle()
        compose.onNode(hasText("Analyser") and isSelectable()).performClick()
        // The Analyser tab first asks for a person. The client is then created and selected
        // through the activity's view model.
        until { shown("Choisis d'abord la personne à analyser.") }
        ViewModelProvider(compose.activity)[ClientsViewModel::class.java].createAndSelect("Alice Martin", null, null, null)
        until { shown("Personne analysée") }
        click(module)
        compose.onNode(hasText("Capturer")).performClick()
        // With no probe, no frame can show, so the wait is skipped.
        if (image != null) until { shown("Image de la sonde") }
    }

    /** Leaves the app as a user would; the capture screen's socket must then let go of port 8800. */
    @After
    fun releasePort() {
        // Destroying the activity, as leaving the app would, is what must release the capture
        // socket.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        probe?.stop()
        // Retries binding 8800 until it succeeds.
        until { runCatching { DatagramSocket(8800).close() }.isSuccess }
    }

    @Test
    fun analysisStartsWithChosenModuleAndClient() {
        openCapture(module = "Tige capillaire")
        until { shown("Tige capillaire · Alice Martin") }
        click("Capturer")
        until { shown("1 / 48 clichés") }
        // The chosen module is stored by its id, and one shot gives one queued row.
        assertEquals("hair_shaft", queued().single().moduleId)
    }

    @Test
    fun wholeGuidedSessionIsQueuedAndItsEndScreenOpens() {
        openCapture()
        click("Femme")
        until { shown("Apex · cible") }
        // Each zone of the female profile combined with each view, in order: the expected sequence
        // of (zone, magnification) pairs.
        val path = GuidedPath.zones(AcquisitionProfile.FEMALE).flatMap { zone -> GuidedPath.VIEWS.map { zone.id to it.id } }
        // The fourth shot uses the probe's own shutter instead of the on-screen button, and both
        // must queue a capture. Besides the counter, the wait looks for the next target's 0
        // prise(s) line, which shows the screen has moved on; that check is skipped after the last
        // shot.
        path.indices.forEach { n ->
            if (n == 3) probe!!.pressShutter() else click("Capturer")
            until { shown("${n + 1} / 48 clichés") && (n == path.lastIndex || shown("· 0 prise(s)")) }
        }
        // The last-shampoo answer chosen here must appear, with the female profile, on every row,
        // and all rows must share one session id.
        click("Plus de 24 h")
        click("Terminer la séance")
        until { shown("analyse(s) sur ${path.size}") }
        val rows = queued()
        assertEquals(path, rows.map { it.zone to it.magnification })
        assertEquals(setOf("female" to "plus_24h"), rows.map { it.profile to it.lastShampoo }.toSet())
        assertEquals(1, rows.map { it.sessionId }.distinct().size)
    }

    @Test
    fun lightCyclesAndDoubtfulShotIsDiscardedOrKept() {
        openCapture()
        click("Blanc")
        // Under violet light the stand-in's frame loses its edges: the focus hint, then the
        // quality gate, call it blurry.
        until { shown("Violet") && shown("Flou") }
        click("Capturer")
        until { shown("L'image semble floue") }
        // Reprendre discards the doubtful shot, so nothing is queued.
        compose.onNode(hasText("Reprendre")).performClick()
        until { !shown("Photo douteuse") }
        assertTrue(queued().isEmpty())
        click("Capturer")
        until { shown("Photo douteuse") }
        // The second doubtful shot is kept with Garder and is queued with the violet light.
        compose.onNode(hasText("Garder")).performClick()
        until { shown("1 / 48 clichés") }
        val shot = queued().single()
        assertEquals("violet", shot.light)
        // The light button cycles back from violet to white.
        click("Violet")
        until { shown("Blanc") }
    }

    @Test
    fun referenceOfAnEarlierReportToggles() {
        openCapture()
        val client = singleton<SelectedClientStore>().selected.value!!
        // persist gives the stored image's URI. A null result makes the !! fail the test here.
        val uri = runBlocking { singleton<CapturedImageStore>().persist(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }!!
        // A report one day old for the selected client, with one frontal capture, serves as the
        // earlier reference.
        val earlier = AnalysisReport(
            "earlier", client.id, Instant.now().minusSeconds(86_400), uri, "scalp_global",
            AnalysisResult(emptyList(), "good", 1f), 1f, false, listOf(ReportCapture(uri, ScalpZone.FRONTAL)),
        )
        runBlocking { singleton<AnalysisReportRepository>().save(earlier) }
        // Waits until the Référence button is enabled, after the saved report has reached the
        // screen.
        until { compose.onAllNodes(hasText("Référence") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Référence")
        until { shown("Photo de référence") && shown("Masquer la référence") }
        click("Masquer la référence")
        until { !shown("Photo de référence") }
    }

    @Test
    fun lastShotIsRetakenInPlace() {
        openCapture()
        click("Capturer")
        until { shown("Refaire : Frontal médian · Vue large") }
        val first = queued().single()
        click("Refaire")
        // Back on the same target, which still shows one shot.
        until { shown("Vue large (molette vers 40) · 1 prise(s)") }
        click("Capturer")
        // The retake replaces the queued row: a new id takes its place, the old image file is
        // deleted, and the counter stays at 1.
        until { queued().firstOrNull()?.let { it.id != first.id } == true }
        assertFalse(File(first.imageUri.removePrefix("file://")).exists())
        assertTrue(shown("1 / 48 clichés"))
    }

    @Test
    fun lesionNeedsWhiteAndVioletBeforeFinishing() {
        openCapture()
        click("Moins de 24 h")
        // A lesion shot in white light needs a violet one too. Until then a warning shows and
        // finishing stays disabled.
        click("Lésion en lumière blanc")
        until { compose.onAllNodes(hasText("Zone lésionnelle")).fetchSemanticsNodes().isNotEmpty() }
        click("Capturer")
        until { shown("il manque la photo en lumière violette") }
        compose.onNode(hasText("Terminer la séance") and isEnabled()).assertDoesNotExist()
        click("Photographier la lésion en lumière violet")
        until { shown("Violet") && shown("Flou") }
        click("Capturer")
        until { shown("Photo douteuse") }
        compose.onNode(hasText("Garder")).performClick()
        until { shown("2 / 48 clichés") && !shown("il manque") }
        compose.onNode(hasText("Terminer la séance") and isEnabled()).assertExists()
        // Both lesion shots are queued, white first.
        assertEquals(listOf("white", "violet"), queued().map { it.light })
    }

    @Test
    fun probeWifiIsJoinedOrItsPanelOpened() {
        // A probe out of reach: its address takes the datagrams and never answers.
        val silent = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.2", 8800)) }
        // reuseAddress lets this socket take the probe's address, where it receives but never
        // answers. Leaving use closes it, which frees the address for the stub started later.
        silent.use {
            openCapture(image = null)
            // A longer wait, 15 s, for the no-answer message.
            until(15_000) { shown("La sonde ne répond pas.") }
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.onNode(hasText("Wi-Fi")).performClick()
        // The Wi-Fi button launches the system Wi-Fi panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Callbacks registered before Connecter are set aside, so the one it adds is found by
        // difference.
        val before = connectivity.networkCallbacks.toSet()
        click("Connecter")
        until { shown("Connexion au Wi-Fi de la sonde…") }
        startProbe(frame)
        // Android finds the probe's network.
        (connectivity.networkCallbacks - before).single().onAvailable(ShadowNetwork.newInstance(7))
        // Idles past the restart grace so the stream restarts on the new network.
        elapse()
        until { shown("Wi-Fi de la sonde connecté.") && shown("Image de la sonde") }
    }

    @Test
    fun busyPortIsReportedThenRetried() {
        // Holding port 8800 while the capture screen opens makes its socket fail to bind.
        DatagramSocket(8800).use {
            openCapture(image = null)
            until { shown("Port de la sonde déjà occupé.") }
        }
        startProbe(frame)
        // With the port freed and the stub started, Réessayer and the elapsed grace bring the
        // frames back.
        click("Réessayer")
        elapse()
        until { shown("Image de la sonde") }
    }
}
