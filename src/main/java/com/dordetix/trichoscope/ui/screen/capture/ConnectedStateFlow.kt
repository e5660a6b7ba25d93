package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedStateFlow(private val source: Flow<ProbeWifiConnector.State>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes to source again, mapping every state to a Boolean.
        source.collect(ConnectedStateCollector(collector))
    }
}
