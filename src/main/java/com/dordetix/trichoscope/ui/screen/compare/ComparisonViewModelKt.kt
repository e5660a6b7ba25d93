@file:JvmName("ComparisonViewModelKt")

package com.dordetix.trichoscope.ui.screen.compare

import com.dordetix.trichoscope.domain.model.AnalysisReport

/**
 * Ordonne deux analyses chronologiquement : la plus ancienne d’abord (« avant »),
 * la plus récente ensuite (« après »).
 *
 * @return paire `(plus ancienne, plus récente)` — les doublons temporels gardent
 *   l’ordre dans lequel les analyses ont été fournies.
 */
fun orderChronologically(
    first: AnalysisReport,
    second: AnalysisReport,
): Pair<AnalysisReport, AnalysisReport> =
    if (first.capturedAt.isAfter(second.capturedAt)) second to first else first to second
