package com.dordetix.trichoscope.domain.model

/**
 * Produit recommandé.
 */
data class Product(
    val id: String,
    val name: String,
    val description: String,
    /** Photo du produit ; null si absente. */
    val imageUri: String? = null,

    /** Identifiants des modules auxquels ce produit est lié. */
    val linkedModuleIds: List<String>,
)
