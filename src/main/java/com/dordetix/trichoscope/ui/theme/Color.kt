package com.dordetix.trichoscope.ui.theme

import androidx.compose.ui.graphics.Color

// Palette noir & blanc. Blanc = lisibilité,
// noir = contraste / actions fortes. + couleurs utilitaires (succès /
// alerte / erreur).
val MmmBlack = Color(0xFF0B0B0B)
val MmmInk = Color(0xFF17171A)
val MmmGrey800 = Color(0xFF3A3A3D)
val MmmGrey600 = Color(0xFF6B6B70)
val MmmGrey300 = Color(0xFFD8D8DB)
val MmmGrey100 = Color(0xFFF2F2F3)
val MmmGrey50 = Color(0xFFFAFAFA)
val MmmWhite = Color(0xFFFFFFFF)

/**
 * Role aliases point at palette entries, so changing a grey or white value also changes the
 * surface, background and text roles.
 */
val MmmSurface = MmmGrey100
val MmmBackground = MmmWhite
val MmmOnSurface = MmmInk

val MmmSuccess = Color(0xFF1F7A3D)
val MmmWarning = Color(0xFF8A5A00)
val MmmError = Color(0xFFB3261E)
