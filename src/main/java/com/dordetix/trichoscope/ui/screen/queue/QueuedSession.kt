package com.dordetix.trichoscope.ui.screen.queue

import com.dordetix.trichoscope.data.queue.QueueStatus
import com.dordetix.trichoscope.data.queue.SessionKey
import com.dordetix.trichoscope.ui.screen.analysis.AnalysisModuleItem
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import java.time.Instant

/** Une session en file d'envoi, telle que rendue à l'opérateur. */
data class QueuedSession(
    val key: SessionKey,
    val clientName: String,
    val moduleId: String,
    val capturedAt: Instant,
    val zones: List<String>,
    val ids: List<String>,
    val status: QueueStatus,
    val error: String?,
    val attempts: Int,
) {
    /**
     * Read from key, so it always matches the session key.
     */
    val clientId: String get() = key.clientId

    /** Nombre de photos de la session. */
    val shots: Int get() = ids.size

    /**
     * Only a failed session exposes error through reason; other statuses hide it even when it is
     * set.
     */
    val isFailed: Boolean get() = status == QueueStatus.FAILED

    /** Titre de ligne : nom de la fiche ou libellé si la fiche a disparu. */
    val title: String get() = clientName.ifBlank { "Fiche introuvable" }

    /** Libellé « Type d'analyse », absent pour la valeur par défaut. */
    val moduleLabel: String?
        get() = moduleLabelFor(moduleId)
            .takeIf { moduleId != AnalysisModuleItem.DEFAULT.id }

    /** Libellé français du statut d'envoi. */
    val statusLabel: String
        get() = when (status) {
            // No else branch, so adding a QueueStatus value breaks compilation here until it gets
            // a label.
            QueueStatus.WAITING -> "En attente"
            QueueStatus.NO_NETWORK -> "En attente d'internet"
            QueueStatus.SERVER_BUSY -> "Analyse en cours sur le serveur"
            QueueStatus.FAILED -> "Échec"
        }

    /** Raison de l'échec à montrer pour une session en erreur. */
    val reason: String? get() = error.takeIf { isFailed }
}
