package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class SpecialFlatMapLatest(
    private val viewModel: CaptureViewModel,
) {
    suspend fun invoke(
        collector: FlowCollector<String?>,
        repere: CaptureViewModel.CibleRepere
    ) {
        val (clientId, zoneChoisie, vue) = repere
        // Without a client, a single null is emitted so any previous reference is cleared.
        val flow = when (clientId) {
            null -> flowOf<String?>(null)
            else -> {
                val f = viewModel.reportRepository
                    .getAllForClient(clientId)
                ReferenceMapFlow(f, vue, zoneChoisie)
            }
        }
        // This suspends until the chosen flow completes or the caller is cancelled.
        collector.emitAll(flow)
    }
}
