package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap

import kotlinx.coroutines.flow.FlowCollector

internal class SpecialMapCollector(
    private val collector: FlowCollector<Bitmap?>,
    private val viewModel: CaptureViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Every URI, null included, goes to load, and one bitmap is emitted per URI.
        val bitmap = viewModel.imageStore.load(value)
        collector.emit(bitmap)
    }
}
