package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/** Title plus "why" heading and text. */
@Serializable
data class RemoteBundle(
    val title: String? = null,
    val whyHeading: String? = null,
    val whyText: String? = null,
)
