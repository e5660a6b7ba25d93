/*
 * Serializable wrapper for an optional RemoteProtocol that stays null when the payload omits it.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class ProtocolResponse(
    val protocol: RemoteProtocol? = null
)
