package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/** Блок results. Все поля опциональны. */
@Serializable
data class RemoteResults(
    val modules: List<RemoteModule>? = null,
    val imageQuality: RemoteImageQuality? = null,
    val measurements: RemoteMeasurements? = null,
    val criteriaStrength: Float? = null,
)
