package com.dordetix.trichoscope.data.device

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull

/** Sonde de trichoscopie : flux d'images, éclairage et bouton de déclenchement. */
interface TrichoscopeDevice {
    /** État de la liaison avec la sonde. */
    val connectionState: StateFlow<ConnectionState>

    /** Appuis sur le bouton mécanique de la sonde. */
    val shutterPresses: SharedFlow<Unit>

    /** Flux d'images, ouvert pendant la collecte. */
    fun frames(): Flow<TrichoscopeFrame>

    /** Règle l'éclairage ; vrai si la commande a été envoyée. */
    suspend fun setIllumination(mode: Illumination): Boolean
}

/** Capture une seule image à partir d'un flux d'aperçu actif. */
suspend fun TrichoscopeDevice.captureStill(): Bitmap? {
    // Only the first frame the flow emits is taken; an empty flow gives null.
    return frames().firstOrNull()?.bitmap
}
