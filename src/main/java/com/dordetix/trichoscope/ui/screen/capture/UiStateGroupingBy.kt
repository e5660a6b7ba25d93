package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity

/**
 * This Grouping is lazy: each aggregation iterates the source again and calls step per element.
 */
internal class UiStateGroupingBy(
    private val source: Iterable<PendingAnalysisEntity>,
    private val viewModel: CaptureViewModel,
) : Grouping<PendingAnalysisEntity, Step> {
    override fun sourceIterator(): Iterator<PendingAnalysisEntity> =
        source.iterator()

    override fun keyOf(element: PendingAnalysisEntity): Step =
        viewModel.step(element)
}
