/*
 * Serializable record of one ordered step, optionally tied to a product or a product handle.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is missing.
 */
@Serializable
data class RemoteStep(
    val order: Int = 0,
    val phase: String? = null,
    val posologie: String? = null,
    val learnMoreUrl: String? = null,
    val productHandle: String? = null,
    val product: RemoteProduct? = null,
)
