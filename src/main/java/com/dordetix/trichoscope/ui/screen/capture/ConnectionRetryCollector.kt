package com.dordetix.trichoscope.ui.screen.capture

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionRetryCollector(private val model: CaptureViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        // Only a true value retries; losing the connection triggers nothing here.
        if (connected) model.retry()
    }
}
