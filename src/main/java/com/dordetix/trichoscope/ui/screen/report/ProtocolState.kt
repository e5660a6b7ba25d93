package com.dordetix.trichoscope.ui.screen.report

/** État de résolution du protocole. */
sealed interface ProtocolState {
    /**
     * Resolution has not started yet; unlike Unavailable, it carries no reason.
     */
    data object Idle : ProtocolState

    /** Résolution en cours. */
    data object Loading : ProtocolState

    /** Aucun protocole récupérable ; [reason] dit pourquoi. */
    data class Unavailable(val reason: String) : ProtocolState
}
