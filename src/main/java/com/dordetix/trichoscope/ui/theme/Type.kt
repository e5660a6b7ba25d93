package com.dordetix.trichoscope.ui.theme

import androidx.compose.material3.Typography

/** Typographie de l'application : les styles Material par défaut. */
val trichoscopeTypography = Typography()
