package com.dordetix.trichoscope.ui.screen.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.ClientSearchOutcome
import com.dordetix.trichoscope.domain.usecase.PullClientsFromServer
import com.dordetix.trichoscope.domain.usecase.PushPendingClients
import com.dordetix.trichoscope.domain.usecase.ShopifyMatch
import dagger.hilt.android.lifecycle.HiltViewModel

import java.time.Instant
import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Manages the client search, the client selection and the synchronization
 * of clients with the server.
 */
@HiltViewModel
class ClientsViewModel @Inject constructor(
    private val repository: ClientRepository,
    private val selectedClientStore: SelectedClientStore,
    private val clientGateway: ClientGateway,
    private val pullClients: PullClientsFromServer,
    private val pushClients: PushPendingClients,
) : ViewModel() {

    private val _query = MutableStateFlow("")

    /** The current search text. */
    val query: StateFlow<String> = _query.asStateFlow()

    /** The selected client, `null` when none. */
    val selectedClient: StateFlow<Client?> = selectedClientStore.selected

    /**
     * The local clients matching the query. Matching is done on a debounced copy
     * of the query so a keystroke does not hit the database.
     */
    val clients: StateFlow<List<Client>> = _query
        .debounce(SEARCH_DEBOUNCE_MS)
        .transformLatest { emitAll(repository.search(it)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = emptyList(),
        )

    private val _remote = MutableStateFlow<RemoteSearch>(RemoteSearch.Idle)

    /** The outcome of the last remote lookup by email. */
    val remoteSearch: StateFlow<RemoteSearch> = _remote.asStateFlow()

    private val _sync = MutableStateFlow<ClientSync>(ClientSync.Idle)

    /** The outcome of the last synchronization, surfaced to the screen. */
    val sync: StateFlow<ClientSync> = _sync.asStateFlow()

    /**
     * Sends the local changes to the server, then fetches the clients it has.
     */
    fun synchronize() {
        // Running is set synchronously before the launch, so a second call made before the
        // coroutine starts still returns here and only one synchronization runs at a time.
        if (_sync.value is ClientSync.Running) return
        _sync.value = ClientSync.Running
        viewModelScope.launch {
            _sync.value = try {
                // Arguments evaluate left to right, so pending local clients are pushed before the
                // pull runs, and a failing push means the pull is never attempted.
                ClientSync.Done(pushClients(), pullClients())
            } catch (exception: Exception) {
                // Any failure, from either step, ends in Failed and replaces Running, so a later
                // synchronize call is accepted again.
                ClientSync.Failed(exception.message ?: "serveur injoignable")
            }
        }
    }

    fun dismissSync() {
        _sync.value = ClientSync.Idle
    }

    /**
     * Updates the query and invalidates any earlier remote result: a new query
     * is a new lookup.
     */
    fun onQueryChange(value: String) {
        _query.value = value
        _remote.value = RemoteSearch.Idle
    }

    /**
     * Whether [value] looks like an email worth searching remotely.
     */
    fun looksLikeEmail(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.length in 5..254 &&
            !trimmed.any { it.isWhitespace() || it == '*' } &&
            EMAIL_SHAPE.matches(trimmed)
    }

    /** Looks the query email up remotely. */
    fun searchRemotely() {
        // The query is trimmed here too, so surrounding spaces never reach the gateway.
        val email = _query.value.trim()
        if (!looksLikeEmail(email)) return

        _remote.value = RemoteSearch.Searching
        viewModelScope.launch {
            _remote.value = try {
                val outcome = clientGateway.searchByEmail(email)
                // A lookup for a query that has since changed is dropped.
                if (_query.value.trim() != email) return@launch
                when {
                    // Order matters: known clients win over candidates, and Unavailable is
                    // reported only when neither list has entries.
                    outcome.known.isNotEmpty() -> {
                        // Known clients are imported into the local database.
                        outcome.known.forEach { repository.saveFromServer(it) }
                        RemoteSearch.Imported(outcome.known.size)
                    }
                    outcome.candidates.isNotEmpty() ->
                        RemoteSearch.Candidates(outcome.candidates)
                    outcome.source == ClientSearchOutcome.Source.Unavailable ->
                        RemoteSearch.Unavailable(outcome.reason ?: "boutique injoignable")
                    else -> RemoteSearch.NotFound
                }
            } catch (exception: Exception) {
                if (_query.value.trim() != email) return@launch
                RemoteSearch.Unavailable(exception.message ?: "serveur injoignable")
            }
        }
    }

    /**
     * Imports a Shopify match as a new local client, then selects it.
     */
    fun adopt(match: ShopifyMatch) {
        // One instant is shared, so createdAt and updatedAt are equal for a new client.
        val now = Instant.now()
        val client = Client(
            id = UUID.randomUUID().toString(),
            name = match.name,
            phone = match.phone,
            notes = match.notes,
            createdAt = now,
            email = match.email,
            shopifyCustomerId = match.shopifyId,
            updatedAt = now,
        )
        viewModelScope.launch {
            repository.save(client)
            selectedClientStore.select(client)
            // The remote result is cleared only after the save and the selection have completed.
            _remote.value = RemoteSearch.Idle
        }
    }

    fun select(client: Client) {
        selectedClientStore.select(client)
    }

    fun clearSelection() {
        selectedClientStore.clear()
    }

    /**
     * Creates a new client and selects it in a single step. A blank name is
     * ignored.
     */
    fun createAndSelect(
        name: String,
        phone: String?,
        email: String?,
        notes: String?,
    ) {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return

        val now = Instant.now()
        val client = Client(
            id = UUID.randomUUID().toString(),
            name = trimmedName,
            phone = phone?.trim()?.takeIf { it.isNotEmpty() },
            notes = notes?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = now,
            email = email?.trim()?.takeIf { it.isNotEmpty() },
            updatedAt = now,
        )
        viewModelScope.launch {
            repository.save(client)
            selectedClientStore.select(client)
        }
    }

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 200L
        /**
         * The search keeps running for 5 seconds after the last subscriber leaves, and stops after
         * that.
         */
        const val STOP_TIMEOUT_MS = 5_000L
        val EMAIL_SHAPE = Regex("^[^@]+@[^@.]+\\.[^@]+$")
    }
}
