/*
 * Holds one backend analysis decoded with kotlinx.serialization, where absent fields take the
 * shown defaults, and derives status flags and a non-null findings list from it.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Analýza vrácená backendem.
 */
@Serializable
data class RemoteAnalysis(
    val id: String,
    val clientId: String = "",
    val acquisitionProfile: String? = null,
    val sessionId: String = "",
    val moduleId: String = "",
    val status: String = "pending",          // pending | running | done | failed
    val capturedAt: String? = null,
    val completedAt: String? = null,
    val overallQuality: String? = null,
    val confidence: Float? = null,
    val results: RemoteResults? = null,
    val findings: List<RemoteFinding>? = null,
    val error: String? = null,
    val confirmedPathology: String? = null,
    val protocol: RemoteProtocol? = null
) {
    /**
     * Matches exact lowercase text, so "DONE" gives false.
     */
    val isDone: Boolean get() = status == "done"
    val isFailed: Boolean get() = status == "failed"
    /**
     * Counts "running" as pending too; an unlisted status makes all three flags false.
     */
    val isPending: Boolean get() = status == "pending" || status == "running"

    /** Nálezy, nebo prázdný seznam, když chybí. */
    val visibleFindings: List<RemoteFinding> get() = findings ?: emptyList()
}
