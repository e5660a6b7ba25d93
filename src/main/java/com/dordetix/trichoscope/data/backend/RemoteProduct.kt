/*
 * Serializable product: an absent handle or title decodes as empty, and an absent link, image,
 * price or currency decodes as null.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteProduct(
    val handle: String = "",
    val title: String = "",
    val url: String? = null,
    val imageUrl: String? = null,
    val price: String? = null,
    val currency: String? = null,
)
