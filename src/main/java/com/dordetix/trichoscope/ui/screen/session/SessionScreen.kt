/*
 * Renders the screen that follows one capture session from a single SessionViewModel state stream.
 * The top-level composable collects uiState and picks one of three bodies: discarded, finished or
 * in progress. It always shows a header and, when shots remain, the list of pending shots. User
 * actions travel back up as callbacks: navigation goes to the caller's lambdas, while retry, Wifi
 * settings, discard and probe release go to the view model. The only local state is the flag that
 * opens the discard confirmation dialog, so discarding always takes two taps.
 */
package com.dordetix.trichoscope.ui.screen.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Suivi d'une session de capture : envoi des analyses, état de la sonde et abandon
 * confirmé des captures restantes.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SessionScreen(
    onOpenClient: (clientId: String) -> Unit,
    onCaptureMore: () -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: SessionViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so updates pause while the screen is not at least started;
    // everything below reads this one snapshot.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember, so the flag lives only as long as this composition and is not part of
    // the view model's state.
    var confirmerAbandon by remember { mutableStateOf(false) }

    // The count is read from the current state on each recomposition, so it follows remaining
    // while the dialog is open. Confirming and dismissing both clear the flag; confirming clears
    // it before discardRemaining is called.
    if (confirmerAbandon) {
        ConfirmerAbandon(
            nombre = state.remaining.size,
            onConfirm = {
                confirmerAbandon = false
                viewModel.discardRemaining()
            },
            onDismiss = { confirmerAbandon = false },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Analyse") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header is drawn in all three cases, above the case-specific body.
            Header(state)

            // Order matters: a state that is both discarded and finished shows the discarded body,
            // and only a state that is neither reaches InProgress. In the finished case,
            // releaseProbe is called before the caller's navigation callback runs.
            when {
                // Captures abandonnées : plus rien à envoyer.
                state.isDiscarded -> Discarded(state, onCaptureMore = onCaptureMore)

                // Terminé : ouvrir les rapports du client relâche la sonde.
                state.isFinished -> Finished(
                    state,
                    onOpenClient = { clientId ->
                        viewModel.releaseProbe()
                        onOpenClient(clientId)
                    },
                    onCaptureMore = onCaptureMore,
                )

                else -> InProgress(
                    state = state,
                    onRetry = viewModel::retryAnalyses,
                    onOpenWifi = viewModel::openWifiSettings,
                    onOpenSettings = onOpenSettings,
                    // Abandonner jette les photos, ce n'est pas réversible : confirmer d'abord.
                    onDiscard = { confirmerAbandon = true },
                )
            }

            // This does not depend on the branch above, so pending shots stay listed under the
            // discarded or finished body whenever remaining is not empty.
            if (state.remaining.isNotEmpty()) {
                HorizontalDivider()
                ShotList(state)
            }
        }
    }
}

/**
 * The client name line appears only when it is not null. probeHeld is tested before probeReleased,
 * so if both are true only the "still connected" text shows, and if neither is, no probe line
 * appears.
 */
@Composable
private fun Header(state: SessionUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.clientName?.let {
            Text(it, style = MaterialTheme.typography.titleMedium)
        }
        Text(
            "${state.done} analyse(s) sur ${state.total}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Indique si la sonde est encore connectée ou déjà relâchée.
        if (state.probeHeld) {
            Text(
                "Sonde toujours connectée. Elle sera relâchée en ouvrant les rapports.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (state.probeReleased) {
            Text(
                "Sonde déconnectée : sur cet appareil, elle coupe internet. " +
                    "Il faudra la reconnecter pour une nouvelle capture.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Progression : analyses faites sur le total.
        if (state.total > 0) {
            // The bar takes a lambda, and remember keyed on the whole state rebuilds it for each
            // new state. The total > 0 guard keeps 0/0 from producing NaN; done 3 of total 4 gives
            // 0.75.
            val progress = remember(state) { { state.done.toFloat() / state.total } }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), progress = progress)
        }
    }
}

/**
 * Lays out the in-progress body: a headline with an optional spinner, then at most one waiting
 * hint with its settings button, an optional retry button and an optional discard link.
 */
@Composable
private fun InProgress(
    state: SessionUiState,
    onRetry: () -> Unit,
    onOpenWifi: () -> Unit,
    onOpenSettings: () -> Unit,
    onDiscard: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Pas d'indicateur d'activité quand la file est bloquée.
            if (state.activity != QueueActivity.STALLED) {
                // The spinner is hidden only for STALLED, so it also shows whenever enRepos is
                // true for any other activity.
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
            Text(state.headline, style = MaterialTheme.typography.bodyMedium)
        }

        // Deux causes d'attente : pas d'internet, ou serveur injoignable.
        val enRepos = state.activity != QueueActivity.RUNNING
        // Computed over the remaining shots; an empty list gives false, so the server hint cannot
        // appear then.
        val serveurInjoignable = state.remaining.any { it.isWaitingForNetwork }
        when {
            // Pas d'internet : proposer les réglages Wifi.
            enRepos && !state.internet -> {
                // This branch wins whenever the queue is idle and internet is missing, so the
                // server branch is reached only when internet is reported present. While the queue
                // is RUNNING, neither hint is shown.
                Text(
                    "Si l'attente dure, vérifie que l'appareil est bien sur un réseau avec " +
                        "accès internet — pas sur celui de la sonde.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(onClick = onOpenWifi, modifier = Modifier.fillMaxWidth()) {
                    Text("Ouvrir les réglages Wifi")
                }
            }

            // Internet présent mais serveur injoignable : proposer les réglages serveur.
            enRepos && serveurInjoignable -> {
                val url = state.backendUrl
                // ifBlank puts a placeholder in place of an empty or whitespace-only URL, so the
                // sentence always names something.
                Text(
                    "L'appareil est connecté, mais le serveur ne répond pas : " +
                        (url.ifBlank { "aucune adresse configurée" }) + ". " +
                        "Les captures restent en file et partiront dès qu'il répondra.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                    Text("Vérifier les réglages serveur")
                }
            }
        }

        // Réessayer seulement si la file est bloquée, ou si un envoi a échoué alors
        // qu'internet est disponible.
        val pretAReessayer = enRepos && state.internet && state.remaining.any { it.failure != null }
        // STALLED alone shows the button, even without internet. Otherwise all three conditions
        // must hold. For example, an idle queue with internet and one remaining shot whose failure
        // is set shows the button. The same queue without internet shows only the Wifi hint.
        if (pretAReessayer || state.activity == QueueActivity.STALLED) {
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                Text("Réessayer l'envoi")
            }
        }

        // Abandonner n'est proposé que quand la file ne peut plus avancer.
        if (state.isDeadEnd) {
            // isDeadEnd is taken from the state as given. This link only raises the confirmation
            // flag through onDiscard; nothing is discarded until the dialog is confirmed.
            TextButton(onClick = onDiscard, modifier = Modifier.fillMaxWidth()) {
                Text("Abandonner ces captures")
            }
        }
    }
}

/**
 * Reports the discarded count from the state and offers only a new capture; this body offers no
 * way back to the discarded shots.
 */
@Composable
private fun Discarded(state: SessionUiState, onCaptureMore: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${state.discarded} capture(s) abandonnée(s). " +
                "Aucune analyse n'a été produite et les photos ont été effacées.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onCaptureMore, modifier = Modifier.fillMaxWidth()) {
            Text("Nouvelle capture")
        }
    }
}

/**
 * The dismiss button and a dismiss request, such as a tap outside, share onDismiss, so only the
 * confirm button leads to discardRemaining.
 */
@Composable
private fun ConfirmerAbandon(nombre: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Abandonner $nombre capture(s) ?") },
        text = {
            Text(
                "Les photos seront effacées et aucune analyse ne sera produite " +
                    "pour cette session. C'est à n'utiliser que si cette zone " +
                    "n'est vraiment pas récupérable.",
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Abandonner") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Réessayer plutôt") }
        },
    )
}

/**
 * Uses total as the finished count and offers the report button only when a client id is known.
 */
@Composable
private fun Finished(state: SessionUiState, onOpenClient: (String) -> Unit, onCaptureMore: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${state.total} analyse(s) terminée(s).",
            style = MaterialTheme.typography.bodyMedium,
        )
        // With a null clientId only the new-capture button remains. The click lambda is remembered
        // with the callback and id as keys, so it is rebuilt only when one of them changes.
        state.clientId?.let { clientId ->
            val ouvrir = remember(onOpenClient, clientId) { { onOpenClient(clientId) } }
            Button(onClick = ouvrir, modifier = Modifier.fillMaxWidth()) {
                Text("Voir le rapport du client")
            }
        }
        OutlinedButton(onClick = onCaptureMore, modifier = Modifier.fillMaxWidth()) {
            Text("Nouvelle capture")
        }
    }
}

@Composable
private fun ShotList(state: SessionUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // One entry per remaining shot, in list order. There is no lazy layout, so every shot is
        // composed at once inside the scrolling column.
        state.remaining.forEach { shot ->
            Column {
                Text(shot.label, style = MaterialTheme.typography.bodyMedium)
                // The status text takes the error color when isFailed is set and the muted variant
                // color otherwise.
                Text(
                    shot.status,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (shot.isFailed) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Start,
                )
            }
        }
    }
}
