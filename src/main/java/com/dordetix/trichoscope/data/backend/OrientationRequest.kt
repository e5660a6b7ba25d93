/*
 * Serializable body carrying one code string, encoded with kotlinx.serialization.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class OrientationRequest(val code: String)
