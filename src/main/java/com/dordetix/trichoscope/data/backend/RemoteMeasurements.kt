package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Measurement block received from the backend. Every field has a default, so any of
 * them may be absent from the payload.
 */
@Serializable
data class RemoteMeasurements(
    val measured: Boolean = false,
    val method: Int? = null,
    val reason: String? = null,
    val fieldMm: Float? = null,
    val micronsPerPixel: Float? = null,
    val capturesMeasured: Int? = null,
    val captureUsed: Int? = null,
    val zone: String? = null,
    val sharpness: Float? = null,
    val shaft: RemoteShaft? = null,
    val coverage: RemoteCoverage? = null,
    val zones: List<RemoteZoneMeasurement>? = null,
    val zoneQuality: List<RemoteZoneQuality>? = null,
    val regional: RemoteRegional? = null,
)
