package com.dordetix.trichoscope.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dordetix.trichoscope.ui.screen.analysis.AnalysisSelectScreen
import com.dordetix.trichoscope.ui.screen.clients.ClientDetailScreen
import com.dordetix.trichoscope.ui.screen.clients.ClientDetailViewModel
import com.dordetix.trichoscope.ui.screen.compare.ComparisonScreen
import com.dordetix.trichoscope.ui.screen.compare.ComparisonViewModel
import com.dordetix.trichoscope.ui.screen.session.SessionViewModel
import com.dordetix.trichoscope.ui.screen.settings.SettingsScreen

/** Onglets de la barre du bas. */
internal val bottomNavItems = listOf(Screen.Home, Screen.Analyse, Screen.Clients, Screen.File, Screen.Settings)

/**
 * The title is the screen's label, returned unchanged.
 */
internal val Screen.title: String get() = label

/**
 * Because of the else branch, any Screen not listed, Settings included, gets the settings icon.
 */
internal val Screen.icon: ImageVector
    get() = when (this) {
        Screen.Home -> Icons.Rounded.Home
        Screen.Analyse -> Icons.Rounded.Science
        Screen.Clients -> Icons.Rounded.Group
        Screen.File -> Icons.Rounded.Schedule
        else -> Icons.Rounded.Settings
    }

/** Squelette de l'application : la barre du bas et toutes les routes, depuis l'accueil. */
@Composable
fun TrichoscopeNavigation() {
    // This single controller drives both the bottom bar and the NavHost, so a tap in the bar and
    // the routes below act on one back stack.
    val navController = rememberNavController()
    // As observed state, the current entry recomposes the bar whenever the destination changes. It
    // is null before the first destination is shown.
    val entry by navController.currentBackStackEntryAsState()
    // The Scaffold's padding is applied to the NavHost so the bottom bar does not cover screen
    // content.
    Scaffold(bottomBar = { NavigationBar { NavigationBarContent(entry?.destination, navController) } }) { padding ->
        NavHost(navController, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
            composable(Screen.Home.route) { HomeComposable(navController) }
            // Screen.Analyse and Screen.AnalyseSelect are two routes that both show
            // AnalysisSelectScreen.
            composable(Screen.Analyse.route) { AnalysisSelectScreen(navController) }
            composable(Screen.AnalyseSelect.route) { AnalysisSelectScreen(navController) }
            // moduleId is a path segment of the route. The whole back stack entry is passed on so
            // the composable can read it.
            composable("capture/{moduleId}") { CaptureComposable(it, navController) }
            // The session argument is a nullable string, so this route also opens with no session
            // id.
            composable(
                Screen.Seance.route,
                listOf(navArgument(SessionViewModel.ARG_SESSION) { type = NavType.StringType; nullable = true }),
                content = SessionRouteContent(navController)::invoke,
            )
            // The report id is nullable too, so a report can open without one.
            composable(
                Screen.Report.route,
                listOf(navArgument(Screen.Report.ARG_REPORT_ID) { type = NavType.StringType; nullable = true }),
                content = ReportRouteContent(navController)::invoke,
            )
            composable(Screen.ServerReport.route, content = ServerReportRouteContent(navController)::invoke)
            composable(Screen.Clients.route, content = ClientListRouteContent(navController)::invoke)
            composable("client/{${ClientDetailViewModel.ARG_CLIENT_ID}}") {
                // onSelectedForSession pops the stack back to Home, keeping Home, before opening
                // Analyse. onCompare builds a route that fills the two ids of the compare pattern
                // below, in order.
                ClientDetailScreen(
                    onBack = { navController.popBackStack() },
                    onOpenReport = { id -> navController.navigate(Screen.Report.routeFor(id)) },
                    onCompare = { first, second -> navController.navigate("compare/$first/$second") },
                    onSelectedForSession = { navController.navigate(Screen.Analyse.route) { popUpTo(Screen.Home.route) } },
                    onOpenQueue = { navController.navigate(Screen.File.route) },
                )
            }
            // Both ids are required path segments, so this route matches only with both present.
            composable("compare/{${ComparisonViewModel.ARG_FIRST_ID}}/{${ComparisonViewModel.ARG_SECOND_ID}}") {
                ComparisonScreen(onBack = { navController.popBackStack() })
            }
            composable(Screen.File.route) { QueueComposable(navController) }
            composable(Screen.Settings.route) { SettingsScreen() }
        }
    }
}
