/*
 * Bridges the capture destination to CaptureScreen: it reads the module id from the back stack
 * entry and passes three remembered callbacks for opening a seance, going back and switching to
 * the clients tab.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordetix.trichoscope.ui.screen.capture.CaptureScreen

@Composable
internal fun CaptureComposable(backStackEntry: NavBackStackEntry, navController: NavHostController) {
    // A missing bundle or argument gives an empty module id rather than null.
    val moduleId = backStackEntry.arguments?.getString("moduleId") ?: ""
    CaptureScreen(
        moduleId,
        remember(navController) { { seance -> navController.navigate(Screen.Seance.routeFor(seance)) } },
        remember(navController) { { navController.popBackStack() } },
        remember(navController) {
            {
                // Go to the clients tab, keeping Home as the back stack root
                navController.navigate(Screen.Clients.route) {
                    popUpTo(Screen.Home.route)
                    launchSingleTop = true
                }
            }
        },
    )
}
