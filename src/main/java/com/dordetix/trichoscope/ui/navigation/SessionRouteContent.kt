/*
 * Connects the session screen to navigation with remembered callbacks for opening a client record,
 * going back, capturing more and opening settings, each keyed on navController.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dordetix.trichoscope.ui.screen.session.SessionScreen

/**
 * Route de la séance. Connecté :
 *  - [onClientSelected] → aperçu dossier (`client/$id`), en retirant la
 *    séance de la pile ;
 *  - [onBack]/[onCaptureMore] → retour simple ;
 *  - [onSettings] → route [Screen.Settings].
 */
class SessionRouteContent(private val navController: NavHostController) {

  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // With inclusive set, the Seance entry and everything above it are removed before client/{id}
    // is pushed, so Back from the client record skips the Seance screen.
    val onClientSelected: (String) -> Unit = remember(navController) {
      { clientId -> navController.navigate("client/$clientId") { popUpTo(Screen.Seance.route) { inclusive = true } } }
    }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Same action as onBack: both pop a single entry and return to the screen that opened the
    // Seance route.
    val onCaptureMore: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onSettings: () -> Unit = remember(navController) { { navController.navigate(Screen.Settings.route) } }

    SessionScreen(
      onOpenClient = onClientSelected,
      onBack = onBack,
      onCaptureMore = onCaptureMore,
      onOpenSettings = onSettings,
    )
  }
}
