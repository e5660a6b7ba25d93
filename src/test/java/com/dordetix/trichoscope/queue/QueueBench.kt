package com.dordetix.trichoscope.queue

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.TrichoscopeApplication
import com.dordetix.trichoscope.data.db.PendingAnalysisDao
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShampooRecency
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.enroll
import com.dordetix.trichoscope.networkUp
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.startWorkManager
import com.dordetix.trichoscope.stopWorkManager
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore
import com.dordetix.trichoscope.until
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.BackendStub

const val CODE = "QUEUE6"
const val MODULE = "scalp_global"

val app: TrichoscopeApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Around each test: the backend stand-in, the device's network, and the app started, enrolled and
 * given its own WorkManager. That WorkManager is made from the app's configuration (its
 * HiltWorkerFactory) with WorkManager's real schedulers, as its on-demand start does on a device;
 * WorkManager keeps it in a static that outlives Robolectric's Application of one test.
 */
class EnrolledApp(private val compose: AndroidComposeTestRule<*, MainActivity>) : ExternalResource() {
    lateinit var backend: BackendStub

    override fun before() {
        backend = BackendStub.start(0, CODE)
        networkUp()
        startWorkManager()
        enrollHere(compose.activity, backend)
    }

    override fun after() {
        backend.stop()
        stopWorkManager()
    }
}

/** Points the probe at this machine and enrolls with [backend], as the settings screen does. */
fun enrollHere(activity: MainActivity, backend: BackendStub) {
    val settings = enroll(activity, backend, CODE)
    val written = settings.setDeviceHost("127.0.0.2")
    until { written.isCompleted && settings.settings.value.deviceHost == "127.0.0.2" }
}

fun newClient(name: String): Client =
    Client(id = UUID.randomUUID().toString(), name = name, createdAt = Instant.now())
        .also { runBlocking { singleton<ClientRepository>().save(it) } }

/**
 * Queues one JPEG per zone for [client] as the capture screen does (in a new session, or in
 * [session]), and returns the session id.
 */
fun queueSession(client: Client, vararg zones: ScalpZone, session: String? = null): String = runBlocking {
    val store = singleton<SelectedClientStore>()
    if (session == null) store.select(client)
    store.selectShampoo(ShampooRecency.MORE_THAN_24H)
    val sessionId = session ?: store.currentOrNewSessionId()
    zones.forEach { zone ->
        val uri = singleton<CapturedImageStore>().persist(scalp())!!
        singleton<AnalysisQueue>().enqueue(client.id, sessionId, MODULE, zone, uri, LightMode.WHITE, Magnification.CLOSE)
    }
    sessionId
}

/** A light scalp crossed by dark hair shafts. */
private fun scalp(): Bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
    for (x in 0 until width) for (y in 0 until height) {
        setPixel(x, y, if ((x + y / 3) % 23 < 4) Color.rgb(40, 30, 25) else Color.rgb(225, 190, 170))
    }
}

fun reportsOf(clientId: String) =
    runBlocking { singleton<AnalysisReportRepository>().getAllForClient(clientId).first() }

fun pending(): List<PendingAnalysisEntity> = runBlocking { singleton<PendingAnalysisDao>().all() }

private fun analysisWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnalysisQueue.WORK_NAME).get()

/** Runs the analysis work once as the app asks for it, and returns how it ended: SUCCEEDED, or ENQUEUED for a retry. */
fun runWork(): WorkInfo.State {
    val before = analysisWork().map { it.id }.toSet()
    runBlocking { singleton<AnalysisQueue>().schedule(force = true) }
    return awaitNewWork(before)
}

/** Waits for the first analysis work that is not in [before] to end a run. */
fun awaitNewWork(before: Set<UUID>): WorkInfo.State {
    lateinit var state: WorkInfo.State
    until(60_000) {
        val info = analysisWork().firstOrNull { it.id !in before } ?: return@until false
        state = info.state
        state.isFinished || (state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
    }
    return state
}

fun workIds() = analysisWork().map { it.id }.toSet()
