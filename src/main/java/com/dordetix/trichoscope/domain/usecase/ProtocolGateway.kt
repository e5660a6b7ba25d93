package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.Protocol

/**
 * Server-backed protocol data: the pathology catalog and the per-pathology
 * protocol document.
 */
interface ProtocolGateway {
    suspend fun pathologies(): List<PathologyInfo>
    suspend fun protocol(code: String): Protocol?
    /**
     * Confirms the chosen pathology code for an analysis and returns the archived protocol;
     * null when the server sends none back.
     */
    suspend fun confirmOrientation(analysisId: String, code: String): ArchivedProtocol?
}
