/*
 * Hair-shaft diameter statistics; when measurable is false, reason can say why and the numbers may
 * stay null.
 */
package com.dordetix.trichoscope.domain.model

data class ShaftMetrics(
    val measurable: Boolean,
    val reason: String? = null,
    val medianUm: Float? = null,
    val meanUm: Float? = null,
    val p25Um: Float? = null,
    val p75Um: Float? = null,
    val iqrUm: Float? = null,
    val dispersion: Float? = null,
    val samples: Int? = null,
)
