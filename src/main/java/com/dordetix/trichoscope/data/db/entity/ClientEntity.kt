/*
 * Defines the Room table row for a client, which analysis reports reference by id.
 */
package com.dordetix.trichoscope.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes speed lookups by shopifyCustomerId or name, and pendingSync starts true unless the
 * caller sets it.
 */
@Entity(tableName = "clients", indices = [Index("shopifyCustomerId"), Index("name")])
data class ClientEntity(
    @PrimaryKey val id: String,
    val name: String,
    val birthDate: Long?,
    val phone: String?,
    val notes: String?,
    val createdAt: Long,
    val email: String? = null,
    val shopifyCustomerId: String? = null,
    val shop: String? = null,
    val updatedAt: Long,
    val pendingSync: Boolean = true,
)
