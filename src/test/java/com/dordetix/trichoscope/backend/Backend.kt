package com.dordetix.trichoscope.backend

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.dordetix.trichoscope.ui.screen.settings.EnrollmentState
import com.dordetix.trichoscope.ui.screen.settings.SettingsViewModel
import com.dordetix.trichoscope.until
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

const val CODE = "DEMO42"

/** Points the app's settings at [url], as the settings screen does. */
fun pointAt(activity: ComponentActivity, url: String): SettingsViewModel {
    val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
    settings.setBackendUrl(url)
    until { settings.settings.value.backendUrl == url }
    return settings
}

/** Starts the backend stand-in and enrolls the app with it through its settings. */
fun enrolledBackend(activity: ComponentActivity): BackendStub {
    val backend = BackendStub.start(0, CODE)
    val settings = pointAt(activity, backend.url())
    settings.enroll(CODE, "Robolectric")
    until { settings.enrollment.value == EnrollmentState.Idle && settings.settings.value.isEnrolled }
    return backend
}

/** A server on a loopback port that gives every request [status] and [body]. */
fun answering(status: Int, body: String = "{}"): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun HttpServer.url() = "http://127.0.0.1:${address.port}/"

/** Runs the main looper, its clock moving as the device's would (debounces, delays), until [done]; a slow machine gets 30 s. */
fun untilLater(done: () -> Boolean) = until(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

/** Runs the main looper until a node that [matcher] accepts shows. */
fun ComposeTestRule.untilShown(matcher: SemanticsMatcher) =
    untilLater { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.untilShown(text: String, substring: Boolean = false) = untilShown(hasText(text, substring))
