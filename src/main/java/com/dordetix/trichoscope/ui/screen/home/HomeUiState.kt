package com.dordetix.trichoscope.ui.screen.home

import com.dordetix.trichoscope.domain.model.Client

/** État d’affichage de l’accueil. */
data class HomeUiState(
    /** Clients récents. */
    val recentClients: List<Client> = emptyList(),
    /** Analyses récentes. */
    val recentAnalyses: List<RecentAnalysis> = emptyList(),
    /** Nombre de bilans en attente. */
    val pending: Int = 0,
    /** `true` pendant le chargement. */
    val isLoading: Boolean = true,
) {
    /**
     * Maximum sizes for the recent-client and recent-analysis lists; the default state starts
     * loading with empty lists.
     */
    companion object {
        const val MAX_RECENT_CLIENTS = 5
        const val MAX_RECENT_ANALYSES = 3
    }
}
