package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AnalysisReport

internal class SortByCapturedAtDescending : Comparator<AnalysisReport> {
    override fun compare(a: AnalysisReport, b: AnalysisReport): Int {
        // Arguments are swapped so the newer capturedAt sorts first.
        return compareValues(b.capturedAt, a.capturedAt)
    }
}
