/*
 * Holds four counts; kept defaults to zero, the other three must be given.
 */
package com.dordetix.trichoscope.domain.usecase

data class PullSummary(
    val applied: Int,
    val kept: Int = 0,
    val deleted: Int,
    val pages: Int
)
