package com.dordetix.trichoscope.ui.screen.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran d'accueil.
 *
 * Combine en temps réel :
 *  - les 5 clients les plus récents,
 *  - les 3 dernières analyses + le nom de leur client,
 *  - le nombre d'analyses en attente dans la file.
 *
 * Expose un unique [HomeUiState] sous forme de [StateFlow].
 * Toutes les modifications d'état passent par [_uiState].
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val clientRepository: ClientRepository,
    private val analysisReportRepository: AnalysisReportRepository,
    private val queue: AnalysisQueue,
) : ViewModel() {

    /**
     * Until the first combined state arrives, the screen sees this default HomeUiState.
     */
    private val _uiState = MutableStateFlow(HomeUiState())

    /** Source unique de vérité observée par l'écran. */
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Collection runs in viewModelScope and stops when the ViewModel is cleared.
     */
    init {
        // En cas d'erreur, chaque source retombe sur une valeur vide.
        viewModelScope.launch {
            // combine waits until all three sources have emitted once, then rebuilds the whole
            // state on each new value. After an error, catch emits the empty value and that source
            // completes, so combine keeps that value and the source stops updating. The name map
            // covers every client, not just the five kept: with 8 clients, a report from the
            // oldest still gets its name.
            combine(
                clientRepository.getAll().catch { emit(emptyList()) },
                analysisReportRepository.getRecent(HomeUiState.MAX_RECENT_ANALYSES).catch { emit(emptyList()) },
                queue.pendingCount.catch { emit(0) },
            ) { clients, recentReports, pendingCount ->
                // Nom des clients indexé par identifiant, pour l'ajouter aux rapports d'analyse :
                val clientNamesById = clients.associate { it.id to it.name }

                // Tri des clients par date de création décroissante
                // avec prise des premiers éléments :
                val recentClients = clients
                    .sortedByDescending { it.createdAt }
                    .take(HomeUiState.MAX_RECENT_CLIENTS)

                // Nom vide si le client est inconnu ou si son nom est blanc.
                val recentAnalyses = recentReports.map { report ->
                    RecentAnalysis(
                        report = report,
                        clientName = clientNamesById[report.clientId]?.takeIf { it.isNotBlank() } ?: "",
                    )
                }

                // Fin du traitement, émission de l'état de l'écran
                HomeUiState(
                    recentClients = recentClients,
                    recentAnalyses = recentAnalyses,
                    pending = pendingCount,
                    isLoading = false,
                )
            }.collect { state ->
                _uiState.value = state
            }
        }
    }

    /** Borne supérieure du nombre de clients récents. */
    internal fun maxRecentClients(): Int = HomeUiState.MAX_RECENT_CLIENTS
}
