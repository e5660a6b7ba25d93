package com.dordetix.trichoscope.domain.model

import java.time.Instant

/**
 * allCaptures is never empty: with no captures it yields imageUri alone, tagged OTHER. So a first
 * photo always exists.
 */
data class AnalysisReport(
    val id: String,
    val clientId: String,
    val capturedAt: Instant,
    val imageUri: String,
    val moduleId: String,
    val results: AnalysisResult,
    val aiConfidence: Float,
    val isOfflineFallback: Boolean,
    /**
     * Photos cliniques du rapport. Si la liste est vide, [imageUri] sert de photo unique
     * (voir [allCaptures]).
     */
    val captures: List<ReportCapture> = emptyList(),
    val confirmedPathology: String = "",
    /** Protocole figé à l'analyse, sérialisé. */
    val protocolJson: String = "",
    /** Protocole de l'analyse ; null s'il est absent. */
    val protocol: Protocol? = null,
    /** Profil d'acquisition de cette analyse ; null s'il est inconnu. */
    val acquisitionProfile: AcquisitionProfile? = null,
) {
    /** Les photos du rapport ; [imageUri] seule (zone OTHER) si [captures] est vide. */
    val allCaptures: List<ReportCapture>
        get() = captures.ifEmpty { listOf(ReportCapture(imageUri, ScalpZone.OTHER)) }
}
