package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0, so a finding without a box decodes with an empty one.
 */
@Serializable
data class RemoteBox(
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
)
