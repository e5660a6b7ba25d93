/*
 * Holds a serializable quality verdict for one zone, with a status and optional sharpness.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to zone "other" and status "inexploitable".
 */
@Serializable
data class RemoteZoneQuality(
    val zone: String = "other",
    val status: String = "inexploitable",
    val sharpness: Float? = null
)
