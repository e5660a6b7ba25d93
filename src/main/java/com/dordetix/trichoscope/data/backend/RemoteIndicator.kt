/*
 * Serializable indicator record; every field has a default, so decoding still succeeds when any of
 * them is absent.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteIndicator(val key: String = "", val label: String = "", val score: Int = 0, val description: String? = null)
