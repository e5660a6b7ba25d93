package com.dordetix.trichoscope.data.device

import android.graphics.Bitmap
import kotlinx.coroutines.flow.firstOrNull

/** Capture une seule image à partir d'un flux d'aperçu actif. */
suspend fun TrichoscopeDevice.captureStill(): Bitmap? {
    // Only the first frame the flow emits is taken; an empty flow gives null.
    val frame = frames().firstOrNull() ?: return null
    return frame.bitmap
}
