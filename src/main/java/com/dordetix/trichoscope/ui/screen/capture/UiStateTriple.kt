package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap

import com.dordetix.trichoscope.data.device.ConnectionState

internal class UiStateTriple {
    /**
     * Triple order follows argument order, and destructuring callers rely on it.
     */
    suspend operator fun invoke(
        connection: ConnectionState,
        frame: Pair<Bitmap, Int>?,
        rate: Int
    ): Triple<ConnectionState, Pair<Bitmap, Int>?, Int> =
        Triple(connection, frame, rate)
}
