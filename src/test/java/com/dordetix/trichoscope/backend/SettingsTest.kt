/*
 * Drives the settings screen through separate activity launches. The rule has no activity of its
 * own, so each test opens and closes MainActivity with ActivityScenario, and a second launch sees
 * only what was persisted. One test fills every text field and checks them all after a relaunch.
 * The other enrolls against a BackendStub, is refused once and accepted once, then forgets the
 * enrollment. The helpers find a field by its label and scroll to it before acting.
 */
package com.dordetix.trichoscope.backend

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** Settings screen: values kept after a restart (activity closed, launched again); enrollment with a code. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the current settings value at each access, so until loops see later updates.
     */
    private val settings get() = singleton<SettingsRepository>().settings.value

    private fun openSettings() = compose.onNode(hasText("Réglages") and isSelectable()).performClick()

    /**
     * Matches a text-input node carrying the label, scrolled into view before any action on it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun click(text: String) = compose.onNode(hasText(text)).performScrollTo().performClick()

    @Test
    fun editedSettingsAreKeptAfterRestart() {
        // linkedMapOf keeps insertion order, so the fields are filled in this order. The Wi-Fi
        // password keeps its leading space, and the check after the relaunch expects it back.
        val values = linkedMapOf(
            "Nom de l'institut" to "Institut Lumière",
            "Mention de l'institut" to "Soins du cuir chevelu",
            "Titre" to "Bilan capillaire",
            "Réseau Wi-Fi de la sonde" to "SONDE",
            "Mot de passe Wi-Fi de la sonde" to " secret 42",
            "Adresse de la sonde" to "127.0.0.9",
            "Nom de l'opérateur" to "Dr Lemoine",
            "Adresse du serveur" to "http://127.0.0.1:9/",
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // The IME action commits each value. The next line waits for the last field to reach
            // the settings before the activity is closed.
            values.forEach { (label, value) -> field(label).performTextReplacement(value); field(label).performImeAction() }
            until { settings.backendUrl == "http://127.0.0.1:9/" }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            values.forEach { (label, value) -> field(label).assert(hasText(value)) }
        }
    }

    @Test
    fun enrollsWithCodeRefusesWrongOneAndForgets() {
        val backend = BackendStub.start(0, CODE)
        // DataStore's instance lives as long as the test JVM: a token left by another test goes.
        runBlocking { singleton<SettingsRepository>().setDeviceToken("") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                openSettings()
                field("Adresse du serveur").performTextReplacement(backend.url())
                field("Adresse du serveur").performImeAction()
                // Waits until the new address is stored before any enrollment is tried.
                until { settings.backendUrl == backend.url() }

                field("Code d'enrôlement").performTextReplacement("FAUX1")
                click("Enrôler cet appareil")
                // A wrong code brings up a refusal dialog, closed with OK before the next attempt.
                compose.untilShown("Code refusé", substring = true)
                click("OK")

                // The lower-cased code is still accepted.
                field("Code d'enrôlement").performTextReplacement(CODE.lowercase())
                click("Enrôler cet appareil")
                compose.untilShown("Appareil enrôlé")
                // check throws IllegalStateException if enrollment left isEnrolled false.
                check(settings.isEnrolled)

                click("Oublier")
                compose.untilShown("Appareil non enrôlé")
                // Forgetting empties the stored device token.
                assertEquals("", settings.deviceToken)
            }
        } finally {
            backend.stop()
        }
    }
}
