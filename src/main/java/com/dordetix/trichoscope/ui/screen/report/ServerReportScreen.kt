/*
 * Shows the server-rendered report for one analysis. ServerReportScreen reads the view model's
 * page state and asks the view model to load the given analysis id. From that state it draws one
 * of three things: a spinner while the state is null, a WebView holding the delivered HTML, or a
 * fixed explanation for each failure case. PageWeb wraps an Android WebView through AndroidView,
 * and Message lays out a centred title and detail.
 */
package com.dordetix.trichoscope.ui.screen.report

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordetix.trichoscope.domain.usecase.ReportPage
import com.dordetix.trichoscope.ui.theme.MmmBackground
import com.dordetix.trichoscope.ui.theme.MmmGrey600
import com.dordetix.trichoscope.ui.theme.MmmInk

/**
 * Le rapport rendu par le serveur : HTML distribué tel quel, affiché dans un WebView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerReportScreen(
    analysisId: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    viewModel: ServerReportViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below started, and the latest value is picked up
    // again on return.
    val page by viewModel.page.collectAsStateWithLifecycle()

    // Keyed on analysisId, so the load runs on first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(analysisId) { viewModel.charger(analysisId) }

    // The zeroed contentWindowInsets mean the content Box gets only the top bar's padding and no
    // system-bar insets from Scaffold itself.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Rapport TricoScope") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
        containerColor = MmmBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // Binding page to the local etat gives a stable value that can be smart cast to Rendue
            // or Injoignable, which a delegated property cannot be.
            when (val etat = page) {
                // A null state means no result has arrived yet; the spinner is centred by the
                // Box's alignment.
                null -> CircularProgressIndicator(color = MmmInk)

                is ReportPage.Rendue -> PageWeb(etat.html, etat.origine, Modifier.fillMaxSize())

                is ReportPage.Injoignable ->
                    Message(
                        "Serveur injoignable",
                        "${etat.motif}. En séance, c'est normal : tenir la sonde occupe le Wi-Fi de " +
                            "l'appareil. Réessaie une fois la sonde relâchée.",
                    )

                // This branch and the next are matched by equality rather than by type check, so
                // they carry no data of their own.
                ReportPage.NonAutorise ->
                    Message(
                        "Appareil non reconnu",
                        "Le serveur répond, mais il refuse le jeton de cet appareil. Il faut le ré-enrôler " +
                            "depuis les réglages. Attendre n'y changera rien.",
                    )

                ReportPage.Inconnue ->
                    Message(
                        "Pas de rapport en ligne",
                        "Cette séance n'a pas été déposée sur le serveur. Le rapport de l'écran " +
                            "précédent reste complet.",
                    )
            }
        }
    }
}

/**
 * The factory runs only when the view is first created and there is no update block. A later html
 * or origine reaches the screen only if this composable is created anew.
 */
@Composable
private fun PageWeb(html: String, origine: String, modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier,
        factory = {
            WebView(it).apply {
                // With JavaScript off, the HTML is shown as static markup.
                settings.javaScriptEnabled = false
                // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.loadWithOverviewMode = true // Ne pas dépasser la largeur d'écran
                // A wide viewport combined with overview mode zooms the page out until its width
                // fits the screen.
                settings.useWideViewPort = true
                // An empty WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = object : WebViewClient() {}
                // origine is the base URL, so relative links and resources in the HTML resolve
                // against it. The content is decoded as UTF-8 and no history URL is recorded.
                loadDataWithBaseURL(origine, html, "text/html", "utf-8", null)
            }
        },
    )
}

@Composable
private fun Message(
    titre: String,
    detail: String,
) {
    // The 32 dp side padding keeps the centred text off the screen edges.
    Column(
        Modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(titre, style = MaterialTheme.typography.titleMedium, color = MmmInk, textAlign = TextAlign.Center)
        // The detail text is set in grey under the title in ink, with 8 dp between them from
        // spacedBy.
        Text(detail, style = MaterialTheme.typography.bodyMedium, color = MmmGrey600, textAlign = TextAlign.Center)
    }
}
