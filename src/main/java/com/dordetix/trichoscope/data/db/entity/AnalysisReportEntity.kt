/*
 * Defines the Room table row for one analysis report belonging to a client, with its structured
 * data kept as JSON text; deleting the parent client row also deletes its reports through the
 * cascading foreign key.
 */
package com.dordetix.trichoscope.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing clientId lets queries and cascade deletes by client avoid scanning the whole table.
 */
@Entity(
    tableName = "analysis_reports",
    foreignKeys = [
        ForeignKey(
            entity = ClientEntity::class,
            parentColumns = ["id"],
            childColumns = ["clientId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("clientId")],
)
data class AnalysisReportEntity(
    @PrimaryKey val id: String,
    val clientId: String,
    val capturedAt: Long,
    val imageUri: String,
    val capturesJson: String = "",
    val moduleId: String,
    val resultsJson: String,
    val findingsJson: String = "",
    val confirmedPathology: String = "",
    val protocolJson: String = "",
    val acquisitionProfile: String = "",
    val aiConfidence: Float,
    val isOfflineFallback: Boolean,
)
