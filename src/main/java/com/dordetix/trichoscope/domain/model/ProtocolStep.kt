/*
 * Protocol step whose order defaults to 0 and whose other fields all default to null.
 */
package com.dordetix.trichoscope.domain.model

data class ProtocolStep(
    val order: Int = 0,
    val phase: String? = null,
    val posology: String? = null,
    val learnMoreUrl: String? = null,
    val product: ProtocolProduct? = null,
)
