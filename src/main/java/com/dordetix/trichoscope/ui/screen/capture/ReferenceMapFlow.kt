package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReferenceMapFlow(
    private val flow: Flow<List<AnalysisReport>>,
    private val vue: Magnification,
    private val zoneChoisie: ScalpZone,
) : Flow<String?> {
    /**
     * Each upstream report list becomes exactly one URI emission, repeated values included.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ReferenceMapCollector(collector, vue, zoneChoisie))
    }
}
