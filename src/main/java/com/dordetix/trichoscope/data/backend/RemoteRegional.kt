package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Сравнение зон. Все поля опциональны.
 */
@Serializable
data class RemoteRegional(
    val reference: String? = null,
    val referenceUm: Float? = null,
    val compared: List<RemoteZoneRatio>? = null,
    val unavailable: String? = null,
)
