/*
 * Wires the home screen's six click callbacks to navigation actions, each a lambda remembered
 * against the NavHostController so the same instance survives recomposition until the controller
 * changes.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.ui.screen.home.HomeScreen

@Composable
internal fun HomeComposable(navController: NavHostController) {
    // Every callback pushes a destination without popping anything; report and client clicks put
    // the item's id into the route, the client one building its route string by hand.
    HomeScreen(
        onAnalyseClick = remember(navController) { { navController.navigate(Screen.Analyse.route) } },
        onClientsClick = remember(navController) { { navController.navigate(Screen.Clients.route) } },
        onSettingsClick = remember(navController) { { navController.navigate(Screen.Settings.route) } },
        onLastReportClick = remember(navController) {
            { report: AnalysisReport -> navController.navigate(Screen.Report.routeFor(report.id)) }
        },
        onPendingClick = remember(navController) { { navController.navigate(Screen.File.route) } },
        onClientClick = remember(navController) { { client: Client -> navController.navigate("client/${client.id}") } },
    )
}
