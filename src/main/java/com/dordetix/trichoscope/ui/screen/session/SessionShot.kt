/*
 * Describes one shot in the analysis queue: its failure text is mapped by queueStatusOf to a
 * status that drives the flags and the label.
 */
package com.dordetix.trichoscope.ui.screen.session

import com.dordetix.trichoscope.data.queue.QueueStatus
import com.dordetix.trichoscope.data.queue.queueStatusOf

/**
 * Un cliché dans la file d'analyse.
 */
data class SessionShot(
    val id: String,
    val label: String,
    val attempts: Int,
    val failure: String?,
) {
    /**
     * Recomputed on every read from failure, never stored.
     */
    private val etat: QueueStatus get() = failure.queueStatusOf()

    /** Bloqué hors ligne. */
    val isWaitingForNetwork: Boolean get() = etat == QueueStatus.NO_NETWORK

    /** L'analyse est encore en cours côté serveur. */
    val isServerBusy: Boolean get() = etat == QueueStatus.SERVER_BUSY

    val isFailed: Boolean get() = etat == QueueStatus.FAILED

    val status: String
        get() = when {
            isWaitingForNetwork -> "En attente d'internet"
            isServerBusy -> "Analyse en cours sur le serveur"
            // Order matters: network and busy cases are checked first, so this catches every other
            // non-null failure.
            failure != null -> "Échec : $failure"
            else -> "En attente"
        }
}
