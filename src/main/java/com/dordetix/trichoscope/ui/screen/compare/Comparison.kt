package com.dordetix.trichoscope.ui.screen.compare

import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.ClinicalAxis
import java.time.Duration

/** Comparaison avant/après d'un même module. */
data class Comparison(
    val before: AnalysisReport,
    val after: AnalysisReport,
    val moduleId: String,
) {
    /**
     * Each side reads only the first module of its report; an empty module list makes labels,
     * description and every axis level null.
     */
    private val beforeModule get() = before.results.modules.firstOrNull()
    private val afterModule get() = after.results.modules.firstOrNull()

    /**
     * These are getters, recomputed on every read rather than stored.
     */
    val beforeLabel: String? get() = beforeModule?.levelLabel
    val afterLabel: String? get() = afterModule?.levelLabel

    /** Description du résultat APRÈS. */
    val afterDescription: String? get() = afterModule?.description

    /** Évolution axe par axe, dans l'ordre des entrées de ClinicalAxis. */
    val axes: List<AxisChange>
        get() = ClinicalAxis.entries.map { axis ->
            AxisChange(
                axis = axis,
                before = beforeModule?.blocks?.find { it.axis == axis }?.level,
                after = afterModule?.blocks?.find { it.axis == axis }?.level,
            )
        }

    /** Temps écoulé entre les deux analyses. */
    val elapsed: Duration get() = Duration.between(before.capturedAt, after.capturedAt)

    /** Au moins un des deux rapports est un repli hors ligne. */
    val hasOfflineSide: Boolean get() = before.isOfflineFallback || after.isOfflineFallback
}
