package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.device.TrichoscopeFrame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class FrameCollector(
    private val model: CaptureViewModel,
    private val countInWindow: Ref.IntRef,
    private val windowStart: Ref.LongRef,
) : FlowCollector<TrichoscopeFrame> {
    override suspend fun emit(frame: TrichoscopeFrame) {
        // The preview updates on every frame; only the focus measure below is throttled.
        model.latestFrame.value = frame.bitmap to frame.quality
        val maintenant = System.currentTimeMillis()
        // Focus is measured at most every 500 ms, off the main thread.
        if (maintenant - model.derniereMesure >= 500) {
            model.derniereMesure = maintenant
            model.focus.value = withContext(Dispatchers.Default) { model.qualityChecker.measure(frame.bitmap).focus }
        }
        countInWindow.element++
        val now = System.currentTimeMillis()
        // Elapsed time is at least 1000 ms here, so the divisor is never zero; 27 frames over 1080
        // ms give 27000 / 1080 = 25 fps, truncated.
        if (now - windowStart.element >= 1_000) {
            model.fps.value = (countInWindow.element * 1000L / (now - windowStart.element)).toInt()
            windowStart.element = now
            countInWindow.element = 0
        }
    }
}
