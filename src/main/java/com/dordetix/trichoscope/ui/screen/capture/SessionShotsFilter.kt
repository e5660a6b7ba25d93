package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity

internal class SessionShotsFilter {
    suspend operator fun invoke(
        pending: List<PendingAnalysisEntity>,
        sessionId: String?,
    ): List<PendingAnalysisEntity> = when (sessionId) {
        // With no session there are no shots, even for entries whose sessionId is null.
        null -> emptyList()
        else -> pending.filter { it.sessionId == sessionId }
    }
}
