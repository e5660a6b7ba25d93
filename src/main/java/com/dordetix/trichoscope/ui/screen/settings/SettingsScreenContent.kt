/*
 * Renders the settings body from two observed states, sending every user action back to the view
 * model, with the server address field first and the enrollment panel after it.
 */
package com.dordetix.trichoscope.ui.screen.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.dordetix.trichoscope.data.settings.AppSettings

/**
 * Le contenu de l'écran Réglages : le champ d'adresse du serveur d'abord,
 * puis le panneau d'inscription de l'appareil.
 */
@Composable
internal fun SettingsScreenContent(
    viewModel: SettingsViewModel,
    settings: State<AppSettings>,
    enrollment: State<EnrollmentState>,
) {
    // The field shows the stored address, and each commit goes to setBackendUrl. Keying the
    // remembered lambda on viewModel keeps one instance across recompositions.
    CommittedTextField(
        value = settings.value.backendUrl,
        onCommit = remember(viewModel) { { viewModel.setBackendUrl(it) } },
        label = "Adresse du serveur",
        supporting =
            "À ne changer que pour un serveur d'institut ou une " +
                "instance de recette.",
        keyboardType = KeyboardType.Uri,
    )
    // Enrollment status comes from the settings state while progress comes from a separate state.
    // onEnroll is a bound reference to enroll, so whatever the panel passes reaches it unchanged.
    EnrollmentPanel(
        enrolled = settings.value.isEnrolled,
        state = enrollment.value,
        onEnroll = remember(viewModel) { viewModel::enroll },
        onDismissError = remember(viewModel) { { viewModel.dismissEnrollmentError() } },
        onForget = remember(viewModel) { { viewModel.forgetEnrollment() } },
    )
}
