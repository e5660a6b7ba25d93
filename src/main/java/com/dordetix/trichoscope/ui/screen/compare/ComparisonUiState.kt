package com.dordetix.trichoscope.ui.screen.compare

/** État d'écran de la comparaison. */
sealed interface ComparisonUiState {
    /** Chargement en cours. */
    data object Loading : ComparisonUiState

    /**
     * Ready always carries both reports, since Comparison requires before and after.
     */
    data class Ready(val comparison: Comparison) : ComparisonUiState

    /** La comparaison n'est pas disponible ; [reason] en donne la cause. */
    data class Unavailable(val reason: String) : ComparisonUiState
}
