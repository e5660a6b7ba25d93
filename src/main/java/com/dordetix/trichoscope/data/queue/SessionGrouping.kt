package com.dordetix.trichoscope.data.queue

import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity

/**
 * Session key of a queued row: `(clientId, sessionId, moduleId)`.
 *
 * A blank `sessionId` falls back to the row's own unique `id`, so such rows never collapse
 * into one shared empty-session bucket and each forms its own session.
 */
fun PendingAnalysisEntity.sessionKey(): SessionKey {
    // A blank or whitespace-only sessionId with id "r7" gives the key (clientId, "r7", moduleId).
    val sessionPart = if (sessionId.isBlank()) id else sessionId
    // Rows from different clients or modules never share a session, even when their sessionId
    // matches.
    return SessionKey(clientId, sessionPart, moduleId)
}

/** Groups the rows by session key, keeping first-seen order. */
fun List<PendingAnalysisEntity>.bySession(): Map<SessionKey, List<PendingAnalysisEntity>> =
    groupBy { it.sessionKey() }
