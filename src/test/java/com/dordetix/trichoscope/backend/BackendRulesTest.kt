/*
 * Exercises the rules beneath the backend calls on a launched MainActivity under Robolectric. It
 * covers how AiModule.rewriteHost redirects a request, how enrollment reports failures without
 * losing the device token, how the report-page gateway tells three failure answers apart, and when
 * a client pull stops. Each test builds its own backend, either an enrolled BackendStub or a
 * one-answer HttpServer from answering, and points the settings at it before calling the code
 * under test. Servers are stopped in finally blocks, so their ports are released even when an
 * assertion fails.
 */
package com.dordetix.trichoscope.backend

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.data.settings.AppSettings
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.di.AiModule
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.ClientSyncWatermark
import com.dordetix.trichoscope.domain.usecase.PullClientsFromServer
import com.dordetix.trichoscope.domain.usecase.PullSummary
import com.dordetix.trichoscope.domain.usecase.ReportPage
import com.dordetix.trichoscope.domain.usecase.ReportPageGateway
import com.dordetix.trichoscope.pointAt
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.ui.screen.settings.EnrollmentState
import com.dordetix.trichoscope.until
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths the backend jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun requestsGoToConfiguredBackendKeepingPathAndQuery() {
        // Only scheme, host and port come from the settings. The configured base path /base/ is
        // not prefixed, so /api/clients and its since query reach the server as they were.
        val original = "https://backend.invalid/api/clients?since=2024-01-01T00:00:00Z".toHttpUrl()
        assertEquals(
            "http://127.0.0.1:8080/api/clients?since=2024-01-01T00:00:00Z",
            AiModule.rewriteHost(original, AppSettings(backendUrl = "http://127.0.0.1:8080/base/")).toString(),
        )
        // A backendUrl that does not parse as a URL leaves the request unchanged instead of
        // failing.
        assertEquals(original, AiModule.rewriteHost(original, AppSettings(backendUrl = "pas une url")))
    }

    @Test
    fun failedEnrollmentSaysWhyAndKeepsToken() {
        // The token written by this successful enrollment is the baseline checked at the end.
        // Stopping the stub then makes the next enrollment fail to connect.
        val backend = enrolledBackend(compose.activity)
        val token = singleton<SettingsRepository>().settings.value.deviceToken
        backend.stop()
        val settings = pointAt(compose.activity, backend.url())
        settings.enroll("AUTRE", "")
        until { settings.enrollment.value is EnrollmentState.Failed }
        assertTrue((settings.enrollment.value as EnrollmentState.Failed).message.startsWith("Serveur injoignable"))

        // A reachable server that answers 503 gives a second kind of failure, whose message
        // carries the status code.
        val busy = answering(503)
        try {
            pointAt(compose.activity, busy.url()).enroll("AUTRE", "")
            until { settings.enrollment.value is EnrollmentState.Failed }
            assertEquals(EnrollmentState.Failed("le serveur a répondu 503"), settings.enrollment.value)
        } finally {
            busy.stop(0)
        }
        // Neither failed enrollment cleared or replaced the token.
        assertEquals(token, settings.settings.value.deviceToken)
    }

    @Test
    fun reportPageTellsUnknownUnauthorizedAndUnreachableApart() {
        val backend = enrolledBackend(compose.activity)
        val pages = singleton<ReportPageGateway>()
        // While enrolled, an unknown page id comes back as Inconnue rather than as an error.
        assertEquals(ReportPage.Inconnue, runBlocking { pages.page("inconnue") })
        val settings = pointAt(compose.activity, backend.url())
        settings.forgetEnrollment()
        // Waits until isEnrolled has dropped in the settings, so the next request goes out without
        // enrollment and is answered NonAutorise.
        until { !settings.settings.value.isEnrolled }
        assertEquals(ReportPage.NonAutorise, runBlocking { pages.page("inconnue") })
        backend.stop()
        // Injoignable is checked by type rather than by equality, once nothing listens at the URL.
        assertTrue(runBlocking { pages.page("inconnue") } is ReportPage.Injoignable)
    }

    @Test
    fun pullAppliesDeletionsAndStopsWhenWatermarkStalls() {
        val gone = Client("gone", "Ancienne cliente", createdAt = Instant.now())
        runBlocking { singleton<ClientRepository>().save(gone) }
        // An hour after now, cut to milliseconds so the instant read back from the JSON and from
        // storage compares equal.
        val at = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.MILLIS)
        // Every request gets the same page: one deletion for the saved client, and hasMore always
        // true.
        val server = answering(200, """{"clients": [], "deleted": [{"id": "gone", "updatedAt": "$at"}], "hasMore": true}""")
        try {
            pointAt(compose.activity, server.url())
            // Page 1 deletes the client and moves the watermark to at. Page 2 brings the same
            // watermark, so the pull stops there instead of following hasMore forever. That gives
            // pages = 2, and the deletion is counted once per page, so deleted = 2.
            assertEquals(PullSummary(applied = 0, deleted = 2, pages = 2), runBlocking { singleton<PullClientsFromServer>()() })
        } finally {
            server.stop(0)
        }
        assertNull(runBlocking { singleton<ClientRepository>().getById("gone").first() })
        assertEquals(at, runBlocking { singleton<ClientSyncWatermark>().lastPulledAt() })
    }
}
