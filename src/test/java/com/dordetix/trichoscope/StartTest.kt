/*
 * Starts MainActivity under Robolectric through the Compose test rule and checks the bottom bar on
 * first display: Home is present and selected, and the four other tabs are present but not
 * selected.
 */
package com.dordetix.trichoscope

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts through its real Hilt graph on Home, with the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsWithBottomBar() {
        // Combining text with isSelectable matches only the bar's tab. Other text reading
        // "Accueil" is left out, so onNode does not fail on several matches.
        compose.onNode(hasText("Accueil") and isSelectable()).assertIsDisplayed().assertIsSelected()
        // Each remaining tab must be shown and unselected, which confirms the start destination is
        // Home alone.
        for (tab in listOf("Analyser", "Clients", "File d'attente", "Réglages")) {
            compose.onNode(hasText(tab) and isSelectable()).assertIsDisplayed().assertIsNotSelected()
        }
    }
}
