/*
 * Counts returned by PushPendingClients: sent, refused, and whether a network error stopped the
 * loop.
 */
package com.dordetix.trichoscope.domain.usecase

data class PushSummary(
    val sent: Int,
    val refused: Int = 0,
    val interrupted: Boolean = false
)
