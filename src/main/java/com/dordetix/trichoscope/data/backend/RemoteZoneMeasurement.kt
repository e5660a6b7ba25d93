/*
 * Holds one zone's measurements from a remote capture, ready for serialization.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to these defaults: zone "other" and every other field null.
 */
@Serializable
data class RemoteZoneMeasurement(
    val zone: String = "other",
    val captureIndex: Int? = null,
    val sharpness: Float? = null,
    val shaft: RemoteShaft? = null,
    val coverage: RemoteCoverage? = null
)
