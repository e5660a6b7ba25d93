package com.dordetix.trichoscope.report

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.dordetix.trichoscope.TrichoscopeApplication
import com.dordetix.trichoscope.data.backend.AnalysisIdentity
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.enroll
import com.dordetix.trichoscope.networkUp
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.startWorkManager
import com.dordetix.trichoscope.stopWorkManager
import com.dordetix.trichoscope.until
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.BackendStub

const val MODULE = "scalp_global"

/** The backend stand-in, with the app pointed at it and enrolled through its settings view model. */
class ReportStage(activity: ComponentActivity) {
    val backend: BackendStub = BackendStub.start(0, CODE)

    init {
        networkUp()
        startWorkManager()
        enroll(activity, backend, CODE)
    }

    fun client(name: String): Client = Client(id = UUID.randomUUID().toString(), name = name, createdAt = Instant.now())
        .also { runBlocking { singleton<ClientRepository>().save(it) } }

    fun report(id: String): AnalysisReport? = runBlocking { singleton<AnalysisReportRepository>().getById(id).first() }

    /**
     * Queues, per module, a session with a close-up of the occipital (the probe frame), and with
     * [withScales] a wide view of the front where a pale patch shows scales; lets WorkManager run the
     * app's AnalysisWorker on them and returns the saved reports, oldest first.
     */
    fun analyse(client: Client, vararg modules: String, withScales: Boolean = false): List<AnalysisReport> {
        val app = ApplicationProvider.getApplicationContext<TrichoscopeApplication>()
        val frame = ImageIO.read(File("stubs/probe-frame.png"))
        val scales = ImageIO.read(File("stubs/probe-frame.png"))
        scales.createGraphics().run { color = Color(225, 225, 225); fillRect(0, 0, 160, 120); dispose() }
        val queue = singleton<AnalysisQueue>()
        val ids = modules.map { module ->
            val session = UUID.randomUUID().toString()
            fun enqueue(picture: BufferedImage, zone: ScalpZone, magnification: Magnification) = runBlocking {
                val image = File(app.filesDir, "${UUID.randomUUID()}.png").also { ImageIO.write(picture, "png", it) }
                queue.enqueue(client.id, session, module, zone, image.absolutePath, LightMode.WHITE, magnification)
            }
            enqueue(frame, ScalpZone.OCCIPITAL, Magnification.CLOSE)
            if (withScales) enqueue(scales, ScalpZone.FRONTAL, Magnification.WIDE)
            Thread.sleep(2)
            AnalysisIdentity.forSession(session, module)
        }
        runBlocking { queue.schedule(force = true) }
        until(60_000) { ids.all { report(it) != null } }
        return ids.map { report(it)!! }
    }

    fun stop() {
        backend.stop()
        stopWorkManager()
    }

    companion object {
        const val CODE = "DEMO42"
    }
}

/** Whether a node holds [text] (a whole text, or part of one with [substring]), after idling. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
