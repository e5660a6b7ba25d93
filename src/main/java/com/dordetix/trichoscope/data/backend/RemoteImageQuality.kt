/*
 * Serializable image quality verdict; when fields are missing it decodes as usable, scored 0, with
 * null issues.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteImageQuality(
    val score: Int = 0,
    val usable: Boolean = true,
    val issues: List<String>? = null
)
