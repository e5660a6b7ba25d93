package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialMapFlow(
    private val flow: Flow<String?>,
    private val viewModel: CaptureViewModel,
) : Flow<Bitmap?> {
    /**
     * Loading runs in the collector's coroutine, once per upstream URI, with nothing cached.
     */
    override suspend fun collect(collector: FlowCollector<Bitmap?>) {
        flow.collect(SpecialMapCollector(collector, viewModel))
    }
}
