package com.dordetix.trichoscope.domain.usecase

/**
 * Page de rapport servie par le cloud : rendue, ou la raison de son absence.
 */
sealed interface ReportPage {
    /** Le cloud ne connaît pas cette analyse. */
    data object Inconnue : ReportPage

    /** Accès refusé. */
    data object NonAutorise : ReportPage

    /** Cloud injoignable. */
    data class Injoignable(val motif: String) : ReportPage

    /**
     * Page rendue.
     *
     * @param html page servie telle quelle.
     * @param origine origine du cloud, pour résoudre les URL d'actifs.
     */
    data class Rendue(val html: String, val origine: String) : ReportPage
}
