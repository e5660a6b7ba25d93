/*
 * Connects the queue screen to navigation: its first callback goes back, its second opens the
 * client route for the given id.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dordetix.trichoscope.ui.screen.queue.QueueScreen

@Composable
internal fun QueueComposable(navController: NavHostController) {
    QueueScreen(
        remember(navController) { { navController.popBackStack() } },
        remember(navController) { { clientId: String -> navController.navigate("client/$clientId") } },
    )
}
