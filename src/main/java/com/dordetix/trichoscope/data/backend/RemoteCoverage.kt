package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Both fields are null when absent from the serialized data.
 */
@Serializable
data class RemoteCoverage(
    val areaPct: Float? = null,       // area, in percent
    val lengthMmPerCm2: Float? = null,// length in mm per cm²
)
