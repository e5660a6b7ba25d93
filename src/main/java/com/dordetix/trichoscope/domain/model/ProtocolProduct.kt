/*
 * Product with a required handle and title; price is kept as a String, separate from its nullable
 * currency.
 */
package com.dordetix.trichoscope.domain.model

data class ProtocolProduct(
    val handle: String,
    val title: String,
    val url: String? = null,
    val imageUrl: String? = null,
    val price: String? = null,
    val currency: String? = null,
)
