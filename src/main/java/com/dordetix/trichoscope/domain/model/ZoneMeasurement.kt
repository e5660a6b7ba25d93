/*
 * Per-zone results, keyed by a zone string rather than ScalpZone; every metric is optional.
 */
package com.dordetix.trichoscope.domain.model

data class ZoneMeasurement(
    val zone: String,
    val captureIndex: Int? = null,
    val sharpness: Float? = null,
    val shaft: ShaftMetrics? = null,
    val coverage: Coverage? = null,
)
