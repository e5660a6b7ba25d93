/*
 * Shows the analysis entry screen: it reads the selected client from the clients view model, and
 * while none is set it offers only a button to the clients screen; otherwise it shows the client's
 * name, one chip per analysis module and a capture button. The chosen module is kept in saveable
 * local state and turned into a route by captureRouteFor only when capture is pressed. All
 * navigation goes through the given NavController: back pops the stack, and both client buttons
 * push the clients route.
 */
package com.dordetix.trichoscope.ui.screen.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.dordetix.trichoscope.ui.navigation.Screen
import com.dordetix.trichoscope.ui.screen.clients.ClientsViewModel

// Écran d'entrée de l'analyse : client actif affiché, choix du module + « Capturer ».
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
fun AnalysisSelectScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    clientsViewModel: ClientsViewModel = hiltViewModel(),
) {
    // Calling collectAsStateWithLifecycle with no initial value means selectedClient is a
    // StateFlow; the screen reads its current value at once and recomposes whenever the selection
    // changes, collecting only while the lifecycle is at least started.
    val sessionClient by clientsViewModel.selectedClient.collectAsStateWithLifecycle()
    // Module choisi, le module par défaut tant que rien n'est choisi.
    var module by rememberSaveable { mutableStateOf(AnalysisModuleItem.DEFAULT) }

    // The top bar's back arrow calls popBackStack, so it returns to whatever destination pushed
    // this screen.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(text = "Trichoscope") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The icon's content description is the label that accessibility services
                        // read for the back button.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Retour",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The delegated state is copied to a local val so that the null check below
            // smart-casts it, letting the else branch use client.name directly.
            val client = sessionClient
            // One modifier is shared by the main items: it fills the column's width but never goes
            // past 480dp, so on a narrow phone an item spans the screen minus the 24dp side
            // padding.
            val itemWidth = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
            // The two branches are exclusive, so the module chips and the capture button cannot be
            // reached until a client is selected.
            if (client == null) {
                // Aucun client : il faut l'identifier avant d'analyser.
                Text(
                    text = "Choisis d'abord la personne à analyser.",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = itemWidth,
                )
                // This pushes the clients screen on top of this one rather than replacing it.
                Button(
                    onClick = { navController.navigate(Screen.Clients.route) },
                    modifier = itemWidth,
                ) {
                    Text(text = "Choisir ou créer un client")
                }
            } else {
                // Client actif affiché.
                Text(
                    text = "Personne analysée",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = client.name,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = itemWidth,
                )
                // FlowRow wraps the chips onto new lines when they exceed the capped width,
                // centring each line with 8dp gaps.
                FlowRow(
                    modifier = itemWidth,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Chips appear in the enum's declaration order. Because module always holds
                    // exactly one entry, exactly one chip is selected at any time.
                    AnalysisModuleItem.entries.forEach { item ->
                        FilterChip(
                            selected = item == module,
                            onClick = { module = item },
                            label = { Text(text = item.labelFr) },
                            leadingIcon = { Icon(imageVector = item.icon, contentDescription = null) },
                        )
                    }
                }
                // module survives configuration changes through rememberSaveable, so the route
                // built here uses the last chip tapped, or the default entry if none was tapped.
                Button(
                    onClick = {
                        // Route directe vers la capture du module choisi.
                        navController.navigate(captureRouteFor(module))
                    },
                    modifier = itemWidth,
                ) {
                    Text(text = "Capturer")
                }
                // This goes to the same route as the no-client button and pushes it again rather
                // than popping back.
                TextButton(onClick = { navController.navigate(Screen.Clients.route) }) {
                    Text(text = "Changer de client")
                }
            }
        }
    }
}

/**
 * The route is the literal prefix "capture/" followed by the module's id with no encoding; for
 * example, an id of "x" yields "capture/x".
 */
fun captureRouteFor(module: AnalysisModuleItem): String =
    "capture/${module.id}"
