package com.dordetix.trichoscope.data.db.entity

/**
 * imageUri may be null; linked module ids are stored as one string.
 */
data class ProductEntity(
    val id: String,
    val name: String,
    val description: String,
    val imageUri: String?,
    val linkedModuleIdsJson: String,
)
