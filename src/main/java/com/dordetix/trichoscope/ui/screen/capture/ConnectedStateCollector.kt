package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import kotlinx.coroutines.flow.FlowCollector

class ConnectedStateCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ProbeWifiConnector.State> {
    override suspend fun emit(value: ProbeWifiConnector.State) {
        // Every state except Connected maps to false; repeated values are forwarded as-is.
        downstream.emit(value is ProbeWifiConnector.State.Connected)
    }
}
