/*
 * Draws one bottom navigation item per entry of bottomNavItems in the caller's row, selecting the
 * item whose route appears in the current destination's hierarchy and navigating to that route on
 * click.
 */
package com.dordetix.trichoscope.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.NavigationBarContent(
    currentDestination: NavDestination?,
    navController: NavHostController,
) {
    // With no current destination the null-safe chain yields null, so the == true check leaves
    // every item unselected.
    bottomNavItems.forEach { screen ->
        // An item is selected when any destination in the current hierarchy matches its route
        val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
        NavigationBarItem(
            selected = selected,
            onClick = remember(navController, screen) {
                {
                    navController.navigate(screen.route) {
                        // Popping back to Home keeps it as root so tabs never pile up;
                        // launchSingleTop skips a second copy of a tab already on top.
                        popUpTo(Screen.Home.route)
                        launchSingleTop = true
                    }
                }
            },
            icon = { Icon(imageVector = screen.icon, contentDescription = screen.title) },
            label = { Text(text = screen.title) },
        )
    }
}
