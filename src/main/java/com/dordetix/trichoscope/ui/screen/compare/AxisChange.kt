package com.dordetix.trichoscope.ui.screen.compare

import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.ClinicalAxis

/** Évolution d'un axe clinique entre les deux analyses. */
data class AxisChange(
    val axis: ClinicalAxis,
    val before: BlockLevel?,
    val after: BlockLevel?,
) {
    /** Comparabilité par niveau : les deux côtés doivent être évaluables. */
    val comparable: Boolean
        get() = before != null && after != null &&
            before != BlockLevel.NON_EVALUABLE && after != BlockLevel.NON_EVALUABLE

    /**
     * Positive means a higher level after, negative a lower one: DISCRET to MARQUE gives 1, NORMAL
     * to MARQUE gives 2. Null when not comparable.
     */
    val sens: Int?
        get() = if (!comparable) null else rang(after!!) - rang(before!!)

    private fun rang(niveau: BlockLevel): Int = when (niveau) {
        BlockLevel.NORMAL -> 0
        BlockLevel.DISCRET -> 1
        BlockLevel.MARQUE -> 2
        BlockLevel.NON_EVALUABLE -> 0
    }
}
