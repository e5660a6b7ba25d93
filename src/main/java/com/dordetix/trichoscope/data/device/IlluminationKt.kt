@file:JvmName("IlluminationKt")

package com.dordetix.trichoscope.data.device

import com.dordetix.trichoscope.domain.model.LightMode

/** Map a LightMode to the matching Illumination. `LightMode.UNKNOWN` isn't a
 *  real light, so it returns null instead of guessing. */
fun LightMode.toIllumination(): Illumination? = when (this) {
    LightMode.WHITE -> Illumination.WHITE
    LightMode.VIOLET -> Illumination.UV
    LightMode.OFF -> Illumination.OFF
    LightMode.UNKNOWN -> null
}

/**
 * Unlike toIllumination this never returns null, and each value round-trips: UV to VIOLET and back
 * to UV.
 */
fun Illumination.toLightMode(): LightMode = when (this) {
    Illumination.WHITE -> LightMode.WHITE
    Illumination.UV -> LightMode.VIOLET
    Illumination.OFF -> LightMode.OFF
}
