/*
 * Room row in pending_analyses for a queued analysis, holding its capture settings, image URI,
 * attempt count and last error, which stays null until one is set.
 */
package com.dordetix.trichoscope.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "pending_analyses", indices = [Index("createdAt")])
data class PendingAnalysisEntity(
    @PrimaryKey val id: String,
    val clientId: String,
    val sessionId: String,
    val zone: String,
    val light: String = "",
    val magnification: String = "",
    val profile: String = "",
    val lastShampoo: String = "",
    val moduleId: String,
    val imageUri: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
)
