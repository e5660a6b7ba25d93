package com.dordetix.trichoscope.backend

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.dordetix.trichoscope.enroll
import com.dordetix.trichoscope.untilLater
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import stubs.BackendStub

const val CODE = "DEMO42"

/** Starts the backend stand-in and enrolls the app with it through its settings. */
fun enrolledBackend(activity: ComponentActivity): BackendStub =
    BackendStub.start(0, CODE).also { enroll(activity, it, CODE) }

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

/** Runs the main looper until a node that [matcher] accepts shows. */
fun ComposeTestRule.untilShown(matcher: SemanticsMatcher) =
    untilLater { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.untilShown(text: String, substring: Boolean = false) = untilShown(hasText(text, substring))
