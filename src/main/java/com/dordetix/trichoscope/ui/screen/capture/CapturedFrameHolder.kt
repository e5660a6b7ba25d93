package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tampon en mémoire d’une seule trame capturée.
 * Singleton (portée application) ; [take] rend la trame puis la remet à `null`.
 */
@Singleton
class CapturedFrameHolder @Inject constructor() {
    @Volatile
    private var bitmap: Bitmap? = null

    @Synchronized
    fun put(frame: Bitmap) {
        bitmap = frame
    }

    @Synchronized
    fun peek(): Bitmap? = bitmap

    /**
     * Read and reset under one lock, so a frame is handed out at most once, even across threads.
     */
    @Synchronized
    fun take(): Bitmap? = bitmap.also { bitmap = null }

    @Synchronized
    fun clear() {
        bitmap = null
    }
}
