package com.dordetix.trichoscope.ui.screen.clients

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.queue.QueueStatus
import com.dordetix.trichoscope.data.queue.bySession
import com.dordetix.trichoscope.data.queue.queueStatusOf
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Fiche d'un client. Porte l'identifiant du client choisi (argument
 * de navigation) et expose, en flux réactifs, son profil, ses rapports et l'état de
 * sa file locale. Permet aussi de le sélectionner comme client de la session.
 */
@HiltViewModel
class ClientDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val clientRepository: ClientRepository,
    reportRepository: AnalysisReportRepository,
    private val selectedClientStore: SelectedClientStore,
    queue: AnalysisQueue,
) : ViewModel() {

    /**
     * Construction throws IllegalStateException if the route lacks ARG_CLIENT_ID.
     */
    private val clientId: String =
        checkNotNull(savedStateHandle[ARG_CLIENT_ID]) { "identifiant client absent de la route" }

    private val _client = MutableStateFlow<Client?>(null)
    val client: StateFlow<Client?> = _client.asStateFlow()

    val reports: StateFlow<List<AnalysisReport>> =
        reportRepository.getAllForClient(clientId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Prises encore en file pour ce client, `null` s'il n'y en a aucune. */
    val pending: StateFlow<ClientPending?> = queue.pending
        .map { analyses ->
            val mine = analyses.filter { it.clientId == clientId }
            // Null rather than zero counts when nothing of this client is queued. Shots counts
            // every queued item, sessions the groups from bySession.
            if (mine.isEmpty()) null
            else ClientPending(
                sessions = mine.bySession().size,
                shots = mine.size,
                failed = mine.any { it.lastError.queueStatusOf() == QueueStatus.FAILED },
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /** Observe le client actuellement sélectionné pour la session. */
    val sessionClient: StateFlow<Client?> = selectedClientStore.selected

    init {
        viewModelScope.launch {
            // Collected in viewModelScope, unlike reports, so updates keep arriving until the
            // ViewModel is cleared, even with no screen observing.
            clientRepository.getById(clientId).collect { _client.value = it }
        }
    }

    /** Choisit ce client comme client de la session. */
    fun selectForSession() {
        // Does nothing while the profile is still null (not yet loaded), so an early tap selects
        // no one.
        _client.value?.let { selectedClientStore.select(it) }
    }

    companion object {
        const val ARG_CLIENT_ID = "clientId"
        /**
         * Upstream flows stay active 5 s after the last collector leaves, so a short gap such as a
         * screen rotation does not restart the queries.
         */
        private const val STOP_TIMEOUT_MS = 5_000L
    }
}
