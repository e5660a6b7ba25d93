package com.dordetix.trichoscope.ui.screen.capture

import kotlinx.coroutines.flow.FlowCollector

/**
 * Observe les événements de déclenchement et lance la capture du module courant.
 */
internal class CaptureCollector(
    private val viewModel: CaptureViewModel,
    private val moduleId: String,
) : FlowCollector<Unit> {
    /**
     * moduleId is fixed at construction, so a module change needs a new collector.
     */
    override suspend fun emit(value: Unit) {
        viewModel.capture(moduleId)
    }
}
