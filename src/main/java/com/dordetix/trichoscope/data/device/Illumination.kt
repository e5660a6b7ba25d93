package com.dordetix.trichoscope.data.device

import com.dordetix.trichoscope.domain.model.LightMode

enum class Illumination(val code: Byte, val label: String) {
    WHITE(0x01, "Blanc"),
    OFF(0x02, "Éteint"),
    UV(0x03, "Violet");

    /** next cycles within CYCLE only; a light outside CYCLE (OFF)
     *  goes back to WHITE. */
    fun next(): Illumination {
        val index = CYCLE.indexOf(this)
        // UV sits at index 1, so (1 + 1) % 2 = 0 wraps back to WHITE.
        return if (index < 0) WHITE else CYCLE[(index + 1) % CYCLE.size]
    }

    companion object {
        /** Lights visited by next(); OFF is deliberately kept out of cycle order. */
        val CYCLE: List<Illumination> = listOf(WHITE, UV)
        /**
         * DEFAULT is also CYCLE's first entry.
         */
        val DEFAULT: Illumination = WHITE
    }
}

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
