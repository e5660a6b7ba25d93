package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.Protocol

/**
 * A decoded [Protocol] together with the raw JSON it was read from.
 */
data class ArchivedProtocol(
    /** The decoded protocol. */
    val protocol: Protocol,
    /** The raw JSON of the protocol. */
    val json: String,
)
