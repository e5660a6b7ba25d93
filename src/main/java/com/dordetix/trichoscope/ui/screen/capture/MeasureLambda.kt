package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap
import com.dordetix.trichoscope.util.CaptureMetrics
import kotlinx.coroutines.CoroutineScope

internal class MeasureLambda(private val model: CaptureViewModel, private val bitmap: Bitmap) : suspend CoroutineScope.() -> CaptureMetrics {
    /**
     * The scope argument is unused; the measure runs in the caller's context.
     */
    override suspend fun invoke(scope: CoroutineScope): CaptureMetrics = model.qualityChecker.measure(bitmap)
}
