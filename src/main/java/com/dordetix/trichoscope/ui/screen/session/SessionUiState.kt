package com.dordetix.trichoscope.ui.screen.session

import androidx.work.WorkInfo

/**
 * État observable de la vue.
 */
data class SessionUiState(
    val total: Int = 0,
    val remaining: List<SessionShot> = emptyList(),
    /** Clichés rejetés. */
    val discarded: Int = 0,
    val probeReleased: Boolean = false,
    val probeHeld: Boolean = false,
    val internet: Boolean = true,
    val backendUrl: String = "",
    /** État du travail de fond. */
    val work: WorkInfo.State? = null,
    /** Patient de la séance. */
    val clientName: String? = null,
    /** Identifiant du patient de la séance. */
    val clientId: String? = null,
) {
    /**
     * Clamped because remaining can outnumber total: total 3 with 5 remaining gives 0, not -2.
     */
    val done: Int get() = (total - remaining.size).coerceAtLeast(0)
    /**
     * Requires total > 0 so the default empty state is not reported as finished.
     */
    val isFinished: Boolean get() = total > 0 && remaining.isEmpty()

    /** Des clichés ont été jetés et plus aucun n'attend. */
    val isDiscarded: Boolean get() = discarded > 0 && remaining.isEmpty()

    /** Tout ce qui reste est en échec. */
    val isDeadEnd: Boolean get() = remaining.isNotEmpty() && remaining.all { it.isFailed }

    /**
     * Ce que la file *fait*, d'après l'état de vie du travail et non les
     * compteurs. Un état `null` est traité comme un arrêt.
     */
    val activity: QueueActivity
        get() = when (work) {
            WorkInfo.State.RUNNING -> QueueActivity.RUNNING
            // SUCCEEDED, FAILED, CANCELLED and a null state all fall through to STALLED.
            WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> QueueActivity.WAITING
            else -> QueueActivity.STALLED
        }

    /**
     * Une phrase d'état décrivant ce que fait la file.
     */
    val headline: String
        get() = when (activity) {
            QueueActivity.RUNNING -> "Analyse en cours…"
            // Order sets priority: lost internet outranks a busy server, which outranks a failed
            // shot.
            QueueActivity.WAITING -> when {
                !internet -> "En attente d'internet…"
                remaining.any { it.isServerBusy } -> "Le serveur termine l'analyse…"
                remaining.any { it.isFailed } -> "Échec, nouvelle tentative bientôt…"
                else -> "Analyse programmée…"
            }
            QueueActivity.STALLED -> if (remaining.any { it.isFailed }) {
                "L'analyse a échoué."
            } else {
                "Les analyses sont à l'arrêt."
            }
        }
}
