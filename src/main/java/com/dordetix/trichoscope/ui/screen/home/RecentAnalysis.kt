package com.dordetix.trichoscope.ui.screen.home

import com.dordetix.trichoscope.domain.model.AnalysisReport

// Rapport d'analyse récent accompagné du nom de son client.
data class RecentAnalysis(
    val report: AnalysisReport,
    val clientName: String,
)
