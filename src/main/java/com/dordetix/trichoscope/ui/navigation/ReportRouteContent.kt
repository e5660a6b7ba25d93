/*
 * Connects the report screen to navigation by reading the report id from the back-stack entry and
 * supplying remembered callbacks to start a new analysis, go back or open a server report by its
 * analysis id.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dordetix.trichoscope.ui.screen.report.ReportScreen

/**
 * Route du rapport (argument `reportId`). "Nouvelle analyse" ouvre l'onglet
 * Analyse en dépilant jusqu'à l'accueil ; le compte-rendu serveur s'ouvre
 * par son identifiant d'analyse.
 */
class ReportRouteContent(private val navController: NavHostController) {

  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Null when the arguments bundle or the key is absent; the screen receives it as is.
    val reportId = entry.arguments?.getString(Screen.Report.ARG_REPORT_ID)
    val onAnalyse: () -> Unit = remember(navController) {
      {
        navController.navigate(Screen.Analyse.route) {
          // Pops every entry above Home while keeping Home itself, and launchSingleTop stops a
          // second Analyse from stacking, so the stack ends as Home then Analyse.
          popUpTo(Screen.Home.route)
          launchSingleTop = true
        }
      }
    }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onServerReport: (String) -> Unit = remember(navController) {
      { id -> navController.navigate(Screen.ServerReport.routeFor(id)) }
    }

    ReportScreen(
      reportId = reportId,
      onStartAnalysis = onAnalyse,
      onBack = onBack,
      onOpenServerReport = onServerReport,
    )
  }
}
