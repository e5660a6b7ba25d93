package com.dordetix.trichoscope.ui.screen.report

import android.graphics.Bitmap
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.usecase.PathologyInfo

/**
 * État de l'écran de rapport.
 */
data class ReportUiState(
    val imageBitmap: Bitmap? = null,
    val results: AnalysisResult? = null,
    val report: AnalysisReport? = null,
    val clientId: String? = null,
    val moduleId: String? = null,
    val isSaving: Boolean = false,
    val isSaved: Boolean = false,
    val errorMessage: String? = null,
    /** Mode hors ligne actif. */
    val isOffline: Boolean = false,
    /** Catalogue des pathologies, utilisé pour les titres du rapport. */
    val catalogue: List<PathologyInfo> = emptyList(),
    /** Code de la pathologie confirmée. */
    val confirmedPathology: String = "",
    /** Protocole affiché. */
    val protocol: Protocol? = null,
    val protocolState: ProtocolState = ProtocolState.Idle,
    /** Mesure précédente ; facultative. */
    val previous: PreviousMeasure? = null,
) {
    /** Résultats du rapport s'il existe, sinon résultats bruts. */
    val effectiveResults: AnalysisResult? get() = report?.results ?: results

    /**
     * Only an explicit `usable == false` marks the images unusable. A missing result, missing
     * quality or null flag leaves this false, so absent data never blocks the report on its own.
     */
    val imagesUnusable: Boolean get() = effectiveResults?.imageQuality?.usable == false

    /** Titre du catalogue pour [code], ou le code lui-même à défaut. */
    fun titreDe(code: String): String = catalogue.firstOrNull { it.code == code }?.title ?: code

    companion object {
        /** Seuil de confiance du mode hors ligne. */
        const val OFFLINE_CONFIDENCE_THRESHOLD = 0.40f
    }
}
