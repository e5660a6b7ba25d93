/*
 * Binds the client list screen to a navigation destination, turning a picked client id into
 * navigation to client/{id}.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dordetix.trichoscope.ui.screen.clients.ClientListScreen

/** Route de la liste des clients : la sélection d'un client ouvre
 *  `client/$id`. */
class ClientListRouteContent(
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
  ) {
    // Remembered against navController so the same lambda survives recomposition; an id such as
    // "42" pushes client/42 on top of the list.
    val onClientSelected: (String) -> Unit = remember(navController) {
      { clientId -> navController.navigate("client/$clientId") }
    }
    ClientListScreen(
      onClientSelected = onClientSelected,
    )
  }
}
