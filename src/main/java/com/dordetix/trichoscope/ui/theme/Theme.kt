/*
 * Builds two Material 3 colour schemes from the black-and-white palette: light (white background,
 * ink text) and dark (black background, near-white text), both using the same error red.
 * TrichoscopeTheme picks one and installs it with the app typography, while MmmLightSurface forces
 * the light scheme on the content it wraps.
 */
package com.dordetix.trichoscope.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Schéma clair : fond blanc, texte noir.
private val LightColorScheme = lightColorScheme(
    primary = MmmInk,
    onPrimary = MmmWhite,
    primaryContainer = MmmGrey100,
    onPrimaryContainer = MmmInk,
    secondary = MmmGrey800,
    onSecondary = MmmWhite,
    secondaryContainer = MmmGrey100,
    onSecondaryContainer = MmmInk,
    background = MmmWhite,
    onBackground = MmmInk,
    surface = MmmWhite,
    onSurface = MmmInk,
    surfaceVariant = MmmGrey100,
    onSurfaceVariant = MmmGrey600,
    outline = MmmGrey300,
    outlineVariant = MmmGrey300,
    error = MmmError,
    onError = MmmWhite,
)

// Schéma sombre : fond `MmmBlack`, texte gris très clair pour la lisibilité.
private val DarkColorScheme = darkColorScheme(
    primary = MmmWhite,
    onPrimary = MmmBlack,
    primaryContainer = MmmGrey800,
    onPrimaryContainer = MmmWhite,
    secondary = MmmGrey300,
    onSecondary = MmmBlack,
    secondaryContainer = MmmGrey800,
    onSecondaryContainer = MmmWhite,
    background = MmmBlack,
    onBackground = MmmGrey50,
    surface = MmmBlack,
    onSurface = MmmGrey50,
    surfaceVariant = MmmGrey800,
    onSurfaceVariant = MmmGrey300,
    outline = MmmGrey600,
    outlineVariant = MmmGrey800,
    error = MmmError,
    onError = MmmWhite,
)

/** Force la palette claire, en gardant formes et typographie courantes. */
@Composable
fun MmmLightSurface(content: @Composable () -> Unit) {
    // Typography and shapes are read from the enclosing MaterialTheme and passed back unchanged,
    // so only the colours switch.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = content,
    )
}

/**
 * darkTheme follows the system setting by default, so passing false forces LightColorScheme even
 * on a device in dark mode.
 */
@Composable
fun TrichoscopeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // No shapes argument is given, so Material's default shapes apply here, unlike
    // MmmLightSurface, which forwards the current ones.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = trichoscopeTypography,
        content = content,
    )
}
