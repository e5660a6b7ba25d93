/*
 * Launches the Compose UI: once the base onCreate has run, it sets the content to the navigation
 * tree inside TrichoscopeTheme, and the annotation marks the activity as a Hilt entry point.
 */
package com.dordetix.trichoscope

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dordetix.trichoscope.ui.navigation.TrichoscopeNavigation
import com.dordetix.trichoscope.ui.theme.TrichoscopeTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TrichoscopeTheme { TrichoscopeNavigation() } }
    }
}
