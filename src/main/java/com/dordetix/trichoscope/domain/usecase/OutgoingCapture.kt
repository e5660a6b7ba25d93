package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

/** One capture with its JPEG data and dimensions. */
data class OutgoingCapture(
    val zone: ScalpZone,
    val light: LightMode,
    val magnification: Magnification,
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
) {
    // Identity semantics: captures are never compared by content.
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Must agree with the identity equals, so two captures holding identical JPEG bytes stay
     * distinct in sets and maps.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
