/*
 * Connects the server report screen to navigation, passing it the analysis id from the back-stack
 * entry and a back callback that pops one entry.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dordetix.trichoscope.ui.screen.report.ServerReportScreen

/**
 * Route du compte-rendu serveur (argument `analysisId`, vide s'il manque).
 */
class ServerReportRouteContent(private val navController: NavHostController) {

  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Both a missing arguments bundle and a missing key give an empty string, so the screen always
    // gets a non-null id.
    val analysisId = entry.arguments?.getString(Screen.ServerReport.ARG_ANALYSIS_ID).orEmpty()
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ServerReportScreen(analysisId = analysisId, onBack = onBack)
  }
}
