package com.dordetix.trichoscope.data.device

import android.graphics.Bitmap

/** Une image complète provenant de l'appareil. */
data class TrichoscopeFrame(
    val bitmap: Bitmap,
    val quality: Int,
    val receivedAt: Long,
)
