package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless token, deviceId and instituteId are all present.
 */
@Serializable
data class EnrollResponse(
    val token: String,
    val deviceId: String,
    val instituteId: String,
    /** Human-friendly institute name; empty when the backend omits it. */
    val instituteName: String = "",
)
