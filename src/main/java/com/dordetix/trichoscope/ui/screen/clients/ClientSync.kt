package com.dordetix.trichoscope.ui.screen.clients

import com.dordetix.trichoscope.domain.usecase.PullSummary
import com.dordetix.trichoscope.domain.usecase.PushSummary

/**
 * État d'une synchronisation des clients, exprimé en types UI.
 */
sealed interface ClientSync {
    /** Aucune synchronisation en cours. */
    data object Idle : ClientSync

    /** Synchronisation en cours. */
    data object Running : ClientSync

    /** Synchronisation terminée ; résumés conservés pour l'affichage. */
    data class Done(val push: PushSummary, val pull: PullSummary) : ClientSync

    /** Synchronisation impossible, avec sa raison. */
    data class Failed(val reason: String) : ClientSync
}
