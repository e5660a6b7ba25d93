/*
 * Holds a Shopify id and name; email, phone and notes may be null.
 */
package com.dordetix.trichoscope.domain.usecase

data class ShopifyMatch(
    val shopifyId: String,
    val name: String,
    val email: String?,
    val phone: String?,
    val notes: String?
)
