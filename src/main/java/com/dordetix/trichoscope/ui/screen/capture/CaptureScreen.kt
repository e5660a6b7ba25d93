package com.dordetix.trichoscope.ui.screen.capture

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordetix.trichoscope.data.device.ConnectionState
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.LightMode
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ShampooRecency
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import com.dordetix.trichoscope.util.CaptureQuality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Capture guidée à la sonde : image en direct, éclairage, déclencheur (écran ou bouton de la
 * sonde), contrôle de qualité, parcours des zones, photo de référence, reprise et fin de séance.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun CaptureScreen(
    moduleId: String,
    onFinish: (String?) -> Unit,
    onBack: () -> Unit,
    onGoToClients: () -> Unit,
    viewModel: CaptureViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Le bouton mécanique de la sonde déclenche la capture du module courant ; un autre module
    // relance la collecte.
    LaunchedEffect(viewModel, moduleId) {
        viewModel.shutterPresses.collect { viewModel.capture(moduleId) }
    }

    state.doubtful?.let { quality ->
        AlertDialog(
            onDismissRequest = viewModel::discardDoubtful,
            title = { Text("Photo douteuse") },
            text = {
                Text(
                    when (quality) {
                        CaptureQuality.TOO_DARK -> "L'image est trop sombre. La garder quand même ?"
                        CaptureQuality.BLURRY -> "L'image semble floue. La garder quand même ?"
                        CaptureQuality.GOOD -> "La garder ?"
                    },
                )
            },
            confirmButton = { TextButton(onClick = viewModel::keepDoubtful) { Text("Garder") } },
            dismissButton = { TextButton(onClick = viewModel::discardDoubtful) { Text("Reprendre") } },
        )
    }

    state.error?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            title = { Text("Erreur") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::dismissError) { Text("OK") } },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(listOfNotNull(moduleLabelFor(moduleId), state.client).joinToString(" · ")) },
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
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.client == null) {
                Text("Aucun client sélectionné : choisis la personne avant de capturer.")
                Button(onClick = onGoToClients) { Text("Choisir un client") }
            }

            LiveView(state)
            ProbeStatus(
                state = state,
                onRetry = viewModel::retry,
                onConnect = viewModel::connectToProbe,
                onOpenWifi = viewModel::openWifiSettings,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = viewModel::cycleIllumination) {
                    Icon(Icons.Rounded.Lightbulb, contentDescription = null)
                    Text(" ${state.illumination.label}")
                }
                OutlinedButton(onClick = viewModel::toggleReference, enabled = state.reference != null) {
                    Text(if (state.showReference) "Masquer la référence" else "Référence")
                }
            }
            Button(
                onClick = { viewModel.capture(moduleId) },
                enabled = state.canCapture,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.CameraAlt, contentDescription = null)
                Text(" Capturer")
            }
            Text(
                "${state.shots} / $CLICHES_PAR_SEANCE_MAX clichés" +
                    if (state.full) " : séance complète" else "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            state.retake?.let { shot ->
                TextButton(onClick = viewModel::retake) {
                    Text("Refaire : ${shot.zone.label} · ${shot.view.label}")
                }
            }

            HorizontalDivider()
            GuidedStep(
                state = state,
                onProfile = viewModel::selectProfile,
                onZone = viewModel::selectZone,
                onLesion = viewModel::prepareLesion,
                onShampoo = viewModel::selectShampoo,
            )

            HorizontalDivider()
            val blocker = state.finishBlocker
            if (blocker != null) {
                Text(blocker.message, color = MaterialTheme.colorScheme.error)
                // Un manque de lumière sur la lésion se corrige d'un geste.
                blocker.light?.let { light ->
                    TextButton(onClick = { viewModel.prepareLesion(light) }) {
                        Text("Photographier la lésion en lumière ${light.label}")
                    }
                }
            } else if (state.canFinish && !state.essentialsDone) {
                Text(
                    "Zones cibles et témoin incomplètes.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(
                // Navigation belongs on the main thread, whatever dispatcher the composition's scope has.
                onClick = { scope.launch(Dispatchers.Main) { finishSessionAndNotify(viewModel, onFinish) } },
                enabled = state.canFinish && blocker == null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Terminer la séance")
            }
        }
    }
}

/** Image en direct, avec la photo de référence en transparence et le repère de netteté. */
@Composable
private fun LiveView(state: CaptureUiState) {
    val frame = state.frame
    val ratio = if (frame != null && frame.height > 0) frame.width.toFloat() / frame.height else 4f / 3f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        if (frame != null) {
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = "Image de la sonde",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(
                if (state.connection is ConnectionState.Connecting) "Connexion à la sonde…" else "Pas d'image",
                color = Color.White,
            )
        }
        val reference = state.reference
        if (state.showReference && reference != null) {
            Image(
                bitmap = reference.asImageBitmap(),
                contentDescription = "Photo de référence",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                alpha = 0.45f,
            )
        }
        state.focus?.let { focus ->
            Text(
                focus.label,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        if (state.live) {
            Text(
                "${state.fps} i/s · Q${state.quality}",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
    state.focus?.let {
        Text(it.advice, style = MaterialTheme.typography.bodySmall)
    }
}

/** État de la sonde et du Wi-Fi, avec les gestes qui débloquent la connexion. */
@Composable
private fun ProbeStatus(
    state: CaptureUiState,
    onRetry: () -> Unit,
    onConnect: () -> Unit,
    onOpenWifi: () -> Unit,
) {
    val connection = when (val c = state.connection) {
        ConnectionState.Disconnected -> "Sonde déconnectée."
        ConnectionState.Connecting -> "Connexion à la sonde…"
        is ConnectionState.Streaming -> "Sonde connectée (${c.width}×${c.height})."
        is ConnectionState.Error -> when (c.reason) {
            ConnectionState.Error.Reason.NoResponse -> "La sonde ne répond pas."
            ConnectionState.Error.Reason.PortUnavailable -> "Port de la sonde déjà occupé."
            ConnectionState.Error.Reason.Network -> "Erreur réseau avec la sonde."
        }
    }
    val wifi = when (val w = state.wifi) {
        ProbeWifiConnector.State.Idle -> null
        ProbeWifiConnector.State.Connecting -> "Connexion au Wi-Fi de la sonde…"
        ProbeWifiConnector.State.Connected -> "Wi-Fi de la sonde connecté."
        ProbeWifiConnector.State.Refused -> "Connexion refusée ou sonde introuvable."
        is ProbeWifiConnector.State.Unavailable -> w.reason
    }
    Text(
        listOfNotNull(connection, wifi).joinToString(" "),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (state.offersWifiHelp) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRetry) { Text("Réessayer") }
            OutlinedButton(
                onClick = onConnect,
                enabled = state.wifi !is ProbeWifiConnector.State.Connecting,
            ) { Text("Connecter") }
            TextButton(onClick = onOpenWifi) { Text("Wi-Fi") }
        }
    }
}

/** Le pas guidé : profil, zone en cours sur le schéma, zones du parcours, lésion, shampoing. */
@Composable
private fun GuidedStep(
    state: CaptureUiState,
    onProfile: (AcquisitionProfile) -> Unit,
    onZone: (ScalpZone) -> Unit,
    onLesion: (LightMode) -> Unit,
    onShampoo: (ShampooRecency) -> Unit,
) {
    Text("Profil", style = MaterialTheme.typography.titleSmall)
    Chips(AcquisitionProfile.entries, { it == state.profile }, onProfile) { Text(it.label) }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        SkullSchema(
            zone = state.zone,
            modifier = Modifier.size(width = 110.dp, height = 140.dp),
            path = state.zones,
            done = state.doneZones,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                listOfNotNull(state.zone.label, state.role.label).joinToString(" · "),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "${state.current.view.label} (${state.current.view.wheel}) · " +
                    "${state.count(state.zone, state.current.view)} prise(s)",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                state.profile?.landmark(state.zone) ?: state.zone.hint,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                state.current.view.hint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    Text("Zones", style = MaterialTheme.typography.titleSmall)
    Chips(state.zones + ScalpZone.LESION, { it == state.zone }, onZone) { ParcoursZoneLabel(it, state) }
    // Lésion : une série en lumière blanche et une en lumière violette.
    Chips(listOf(LightMode.WHITE, LightMode.VIOLET), { it in state.lesionLights }, onLesion) {
        Text("Lésion en lumière ${it.label}")
    }

    Text("Dernier shampoing", style = MaterialTheme.typography.titleSmall)
    Chips(ShampooRecency.entries, { it == state.shampoo }, onShampoo) { Text(it.label) }
}

/** Une rangée de choix, un chip par valeur. */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun <T> Chips(
    values: List<T>,
    selected: (T) -> Boolean,
    onClick: (T) -> Unit,
    label: @Composable (T) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { value ->
            FilterChip(selected = selected(value), onClick = { onClick(value) }, label = { label(value) })
        }
    }
}
