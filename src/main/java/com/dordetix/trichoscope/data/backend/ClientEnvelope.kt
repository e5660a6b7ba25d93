/*
 * Serializable wrapper pairing a ClientPayload with an applied flag, which is true unless set
 * otherwise.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class ClientEnvelope(
    val client: ClientPayload,
    val applied: Boolean = true,
)
