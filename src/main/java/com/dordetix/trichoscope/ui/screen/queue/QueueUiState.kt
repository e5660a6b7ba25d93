package com.dordetix.trichoscope.ui.screen.queue

import androidx.work.WorkInfo

/** État global de l'écran : le travail en attente, son statut, et le réseau. */
data class QueueUiState(
    val sessions: List<QueuedSession> = emptyList(),
    /** Null tant que WorkManager n'a rien émis. */
    val work: WorkInfo.State? = null,
    val internet: Boolean = true,
    val isLoading: Boolean = true,
) {
    /**
     * Total shots across every session; zero when nothing waits.
     */
    val captures: Int get() = sessions.sumOf { it.shots }

    /** L'analyse est en train de tourner, quelles que soient les séances. */
    val isRunning: Boolean get() = work == WorkInfo.State.RUNNING

    /** File vraiment vide — distinct d'un chargement en cours. */
    val isEmpty: Boolean get() = !isLoading && sessions.isEmpty()

    /** Ce que la file va faire, en une phrase. */
    val headline: String
        get() = when {
            // Branch order is the priority: a running analysis is shown even offline, and offline
            // is shown before all-failed or scheduled states.
            sessions.isEmpty() -> "Rien n'attend."
            isRunning -> "Analyse en cours…"
            !internet -> "En attente d'internet…"
            sessions.all { it.isFailed } -> "Plus rien ne repartira seul."
            work == WorkInfo.State.ENQUEUED || work == WorkInfo.State.BLOCKED -> "Analyses programmées…"
            else -> "À l'arrêt : relance pour reprendre."
        }
}
