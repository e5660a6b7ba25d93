package com.dordetix.trichoscope.data.device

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
