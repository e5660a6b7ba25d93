/*
 * Drives the Clients screen against an enrolled BackendStub: server look-up by e-mail with import,
 * two-way synchronization, a sync that cannot reach the server, and a paged pull. Each test starts
 * from the Clients tab, reached in the @Before after enrollment, and the stub is stopped in
 * @After. Server-side data is seeded with onServer, which pushes a client through ClientGateway
 * without saving it locally. Results are checked in the screen text or by reading the
 * ClientRepository.
 */
package com.dordetix.trichoscope.backend

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.ClientSyncWatermark
import com.dordetix.trichoscope.domain.usecase.PullClientsFromServer
import com.dordetix.trichoscope.domain.usecase.PullSummary
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.ui.screen.clients.ClientsViewModel
import com.dordetix.trichoscope.until
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** Clients against the backend stand-in: look-up by e-mail and import, synchronization both ways. */
@RunWith(RobolectricTestRunner::class)
class ClientsServerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var backend: BackendStub

    /**
     * Resolved from the app's singletons again on every access instead of being held in a field.
     */
    private val repository get() = singleton<ClientRepository>()

    /**
     * Reads only the first emission of the repository's flow: the client as stored now, or null.
     */
    private fun local(id: String) = runBlocking { repository.getById(id).first() }

    /**
     * Creation time is cut to milliseconds so the value comes back from the server unchanged and
     * compares equal.
     */
    private fun onServer(name: String, email: String, at: Instant = Instant.now()) =
        Client(UUID.randomUUID().toString(), name, createdAt = at.truncatedTo(ChronoUnit.MILLIS), email = email)
            .also { runBlocking { singleton<ClientGateway>().push(it) } }

    @Before
    fun start() {
        backend = enrolledBackend(compose.activity)
        // Requiring isSelectable picks the navigation tab among the nodes that also show the text
        // Clients.
        compose.onNode(hasText("Clients") and isSelectable()).performClick()
    }

    @After
    fun stop() = backend.stop()

    private fun search(email: String) {
        // Fills the local search field, then asks the server rather than filtering the local list.
        compose.onNode(hasSetTextAction() and hasText("Nom, téléphone ou e-mail")).performTextReplacement(email)
        compose.onNode(hasContentDescription("Chercher sur le serveur")).performClick()
    }

    @Test
    fun looksClientUpByEmailAndImportsShopCandidate() {
        // The query carries upper-case letters and a trailing space, and the shop candidates still
        // show for it.
        search("Claire.Martin@example.com ")
        compose.untilShown("Clients de la boutique")
        compose.onNode(hasText("Importer")).performClick()
        compose.untilShown("Séance : Claire Martin")

        val known = onServer("Élise Roux", "elise.roux@example.com")
        // A client already on the server is imported at once, without a candidate list, and lands
        // in the local repository under its server id.
        search(known.email!!)
        compose.untilShown("1 client importé du serveur.")
        assertEquals("Élise Roux", local(known.id)?.name)

        search("personne@example.com")
        compose.untilShown("Aucun client avec cet e-mail sur le serveur.")
    }

    @Test
    fun synchronizesBothWays() {
        // Takes the activity's own view model, the one the screen observes, so the created client
        // shows as selected.
        val clients = ViewModelProvider(compose.activity)[ClientsViewModel::class.java]
        clients.createAndSelect("Marc Petit", null, "marc@example.com", null)
        until { clients.selectedClient.value != null }
        val id = clients.selectedClient.value!!.id

        compose.onNode(hasContentDescription("Synchroniser")).performClick()
        // The first sync sends the new client. Its dialog is closed with OK before the second
        // sync, which pulls the server's edit.
        compose.untilShown("Envoyés : 1", substring = true)
        // The server edits its copy: it throws unless the sync brought the client there.
        backend.changeClient(id, """{"name": "Marc Petit-Durand"}""")

        compose.onNode(hasText("OK")).performClick()
        compose.onNode(hasContentDescription("Synchroniser")).performClick()
        compose.untilShown("Marc Petit-Durand")
        // After the sync that pulled the edit, the client is no longer marked for sending.
        assertEquals(false, local(id)?.pendingSync)
    }

    @Test
    fun unreachableServerLeavesClientPending() {
        val clients = ViewModelProvider(compose.activity)[ClientsViewModel::class.java]
        // Stopped before the client is created, so the very first sync attempt fails.
        backend.stop()
        clients.createAndSelect("Lina Moreau", null, null, null)
        until { clients.selectedClient.value != null }
        compose.onNode(hasContentDescription("Synchroniser")).performClick()
        compose.untilShown("Synchronisation impossible", substring = true)
        // The client keeps its pending badge after the failed sync.
        compose.untilShown("À synchroniser")
    }

    @Test
    fun pullFollowsPagesAndWatermark() {
        val start = Instant.now()
        // Each client gets its own millisecond, 1 to 51 ms after start, so every timestamp is
        // distinct and the newest one is known.
        val pushed = (1..51).map { onServer("Client $it", "c$it@example.com", start.plusMillis(it.toLong())) }
        val pull = singleton<PullClientsFromServer>()
        // The 51 clients arrive over two pages, and the watermark ends at the newest pushed
        // client. A second pull finds nothing newer and stops after one page.
        assertEquals(PullSummary(applied = 51, kept = 0, deleted = 0, pages = 2), runBlocking { pull() })
        assertEquals(pushed.maxOf { it.updatedAt }, runBlocking { singleton<ClientSyncWatermark>().lastPulledAt() })
        assertEquals(PullSummary(applied = 0, kept = 0, deleted = 0, pages = 1), runBlocking { pull() })
    }
}
