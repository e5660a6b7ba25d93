/*
 * Combines the persistent pending-analysis queue, the client list, the WorkManager state and
 * internet availability into one screen state, rebuilt whenever any of them emits. Pending
 * captures are grouped by session key, given their client's name and labels, and sorted by
 * earliest capture time. The three actions launch queue calls in viewModelScope, passing either a
 * session's capture ids or nothing for a full retry.
 */
package com.dordetix.trichoscope.ui.screen.queue

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.data.queue.bySession
import com.dordetix.trichoscope.data.queue.queueStatusOf
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.repository.ClientRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel de la file : observe la file persistante, l'état WorkManager et l'état
 * réseau.
 *
 * Les captures en attente sont regroupées par séance, une entrée par séance
 * avec les libellés et identifiants de ses captures.
 */
@HiltViewModel
class QueueViewModel @Inject constructor(
    private val queue: AnalysisQueue,
    clientRepository: ClientRepository,
    probeWifi: ProbeWifiConnector,
) : ViewModel() {

    /**
     * combine emits only once every source has emitted, so the screen keeps the initial state with
     * isLoading true until then; a failing client flow becomes an empty list, leaving client names
     * blank rather than stopping the queue.
     */
    val uiState: StateFlow<QueueUiState> = combine(
        queue.pending,
        clientRepository.getAll().catch { emit(emptyList()) },
        queue.workState,
        probeWifi.internetAvailable,
    ) { pending, clients, work, internet ->
        val noms = clients.associate { it.id to it.name }
        // Status and error both come from the first capture that has a lastError, while attempts
        // is the highest across captures, so attempts of 1 and 3 show 3.
        val sessions = pending
            .bySession()
            .map { (key, captures) ->
                QueuedSession(
                    key = key,
                    clientName = noms[key.clientId].orEmpty(),
                    moduleId = key.moduleId,
                    capturedAt = Instant.ofEpochMilli(captures.minOf { it.createdAt }),
                    zones = captures.map { it.libelle() },
                    ids = captures.map { it.id },
                    status = captures
                        .firstNotNullOfOrNull { it.lastError }
                        .queueStatusOf(),
                    error = captures
                        .firstNotNullOfOrNull { it.lastError },
                    attempts = captures.maxOf { it.attempts },
                )
            }
            .sortedBy { it.capturedAt }
        // This is the only place isLoading turns false, which lets isEmpty tell an empty queue
        // from one not yet loaded.
        QueueUiState(sessions, work, internet, isLoading = false)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = QueueUiState(),
    )

    /** « Zone · grossissement », le grossissement seulement s'il est connu. */
    private fun PendingAnalysisEntity.libelle(): String {
        val zoneLabel = ScalpZone.fromId(zone).label
        // An UNKNOWN magnification becomes null, and listOfNotNull then drops it, leaving the zone
        // label alone.
        val magnificationLabel = Magnification.fromId(magnification)
            .takeIf { it != Magnification.UNKNOWN }?.label?.lowercase()
        return listOfNotNull(zoneLabel, magnificationLabel).joinToString(" · ")
    }

    /**
     * The returned Job lets the caller wait for or cancel the launched queue call.
     */
    fun retry(session: QueuedSession): Job =
        viewModelScope.launch { queue.retry(session.ids) }

    fun retryAll(): Job =
        viewModelScope.launch { queue.retryEverything() }

    fun discard(session: QueuedSession): Job =
        viewModelScope.launch { queue.discard(session.ids) }

    private companion object {
        /**
         * Upstream collection stays active for five seconds after the last subscriber leaves, so a
         * brief gap such as a configuration change keeps the state.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
