package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * A missing zone decodes as "other"; missing median and ratio stay null.
 */
@Serializable
data class RemoteZoneRatio(
    val zone: String = "other",
    val medianUm: Float? = null,
    val ratio: Float? = null,
)
