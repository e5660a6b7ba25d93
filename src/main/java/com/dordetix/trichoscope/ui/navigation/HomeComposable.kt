package com.dordetix.trichoscope.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.ui.screen.home.HomeScreen

@Composable
internal fun HomeComposable(navController: NavHostController) {
    // Each callback is remembered against navController, so HomeScreen gets the same lambdas
    // across recompositions; the report route is built from the report's id.
    HomeScreen(
        onNavigateToAnalyse = remember(navController) { { navController.navigate(Screen.Analyse.route) } },
        onNavigateToClients = remember(navController) { { navController.navigate(Screen.Clients.route) } },
        onNavigateToSettings = remember(navController) { { navController.navigate(Screen.Settings.route) } },
        onReportClick = remember(navController) {
            { report: AnalysisReport -> navController.navigate(Screen.Report.routeFor(report.id)) }
        },
        onNavigateToFile = remember(navController) { { navController.navigate(Screen.File.route) } },
    )
}
