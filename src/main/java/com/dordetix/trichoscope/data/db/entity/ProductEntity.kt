/*
 * Room row in products; the linked module ids are stored together as one JSON string.
 */
package com.dordetix.trichoscope.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String,
    val imageUri: String?,
    val linkedModuleIdsJson: String,
)
