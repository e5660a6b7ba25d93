package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

import kotlinx.coroutines.flow.FlowCollector

/**
 * URI de la capture la plus récente d'un client sur une zone précise.
 * Null tant qu'aucune photo n'existe.
 */
internal class ReferenceMapCollector(
    private val collector: FlowCollector<String?>,
    private val vue: Magnification,
    private val zoneChoisie: ScalpZone,
) : FlowCollector<List<AnalysisReport>> {
    override suspend fun emit(value: List<AnalysisReport>) {
        // Reports are scanned newest first; the first one that yields a URI for the zone wins.
        // Reports without a capture there are skipped.
        val uri = value
            .sortedByDescending { it.capturedAt }
            .firstNotNullOfOrNull { rapport ->
                val captures = rapport.allCaptures.filter { it.zone == zoneChoisie }
                // Vue CLOSE : dernière capture de la zone dans le rapport ; sinon la première.
                if (vue == Magnification.CLOSE) {
                    captures.lastOrNull()
                } else {
                    captures.firstOrNull()
                }?.imageUri
            }
        // Null is emitted too, for an empty list or when no report matches, so the previous
        // reference gets replaced.
        collector.emit(uri)
    }
}
