package com.dordetix.trichoscope.ui.screen.capture

import kotlinx.coroutines.delay

internal class RetryDelayLambda(private val model: CaptureViewModel) : suspend (Int) -> Unit {
    override suspend fun invoke(attempt: Int) {
        // The first attempt starts at once; every later attempt waits 400 ms first.
        if (attempt > 0) delay(400)
        model.collectFrames()
    }
}
