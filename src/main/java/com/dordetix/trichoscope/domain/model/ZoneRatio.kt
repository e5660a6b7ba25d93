package com.dordetix.trichoscope.domain.model

/**
 * Hair-thickness statistics for one trichogram zone. [medianUm] is the median hair
 * diameter in µm; [ratio] is that zone's ratio value. Either may be absent.
 */
data class ZoneRatio(
    val zone: String,
    val medianUm: Float? = null,
    val ratio: Float? = null,
)
