/*
 * Serializable record of one capture: a required zone and Base64 image text, with optional light
 * mode, magnification and pixel size.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class CapturePayload(
    val zone: String,
    val lightMode: String? = null,
    val magnification: String? = null,
    val imageBase64: String,
    val width: Int? = null,
    val height: Int? = null,
)
