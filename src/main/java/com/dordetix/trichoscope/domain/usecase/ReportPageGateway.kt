package com.dordetix.trichoscope.domain.usecase

/**
 * Accès en lecture à la page HTML de rapport servie par le cloud.
 */
interface ReportPageGateway {
    /** La page, ou la raison de son absence. */
    suspend fun page(analysisId: String): ReportPage
}
