package com.dordetix.trichoscope.domain.model

/**
 * isFallback is derived only from fallbackReason, so setting a reason is what marks a result as a
 * fallback.
 */
data class AnalysisResult(
    val modules: List<AnalysisModule>,
    val overallQuality: String,
    val imageConfidence: Float,
    /** Force des critères cliniques ; 0 par défaut. */
    val criteriaStrength: Float = 0f,
    /** Lecture de la qualité de la photo ; null si absente. */
    val imageQuality: ImageQuality? = null,
    /** Mesures objectives de la photo ; null si absentes. */
    val measurements: Measurements? = null,
    /** Pourquoi cette analyse est un fallback hors-ligne ; null pour une vraie analyse IA. */
    val fallbackReason: FallbackReason? = null,
    /** Critères cliniques relevés ; vide par défaut. */
    val findings: List<Finding> = emptyList(),
) {
    /** True when [fallbackReason] is set. */
    val isFallback: Boolean get() = fallbackReason != null
}
