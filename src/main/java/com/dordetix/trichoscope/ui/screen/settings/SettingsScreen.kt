/*
 * Builds the settings screen, which edits the institute's identity, the probe's Wi-Fi parameters
 * and the operator account, with a credit line at the bottom. SettingsScreen collects the view
 * model's flows and passes each value to a CommittedTextField or to ProbeWifiControls, wiring each
 * field to a view-model setter. CommittedTextField keeps a local draft and writes it back only on
 * focus loss, the IME Done action, leaving composition or the activity's ON_STOP. EnrollmentPanel
 * holds its own typed code and label and reports them through callbacks. Credit builds an
 * annotated string whose underlined segment opens a URL.
 */
package com.dordetix.trichoscope.ui.screen.settings

import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.data.settings.AppSettings

/** Clé d'annotation des segments cliquables (lien vers le site). */
private const val TAG_URL = "url"

/** Sigle affiché dans le crédit et site vers lequel il renvoie. */
private const val BRAND = "XYZ"

/**
 * The URL placed as the annotation on the brand segment in Credit and handed to the URI handler on
 * tap.
 */
private const val SITE = "https://xyz.example"

/**
 * Réglages : identité de l'institut, sonde Wi-Fi et enrôlement de l'appareil.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel = hiltViewModel()) {
    // The settings and enrollment holders are kept as State objects because SettingsScreenContent
    // takes the holders themselves. settings is also delegated from the same holder for the fields
    // built here.
    val settingsState = viewModel.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    val wifi by viewModel.wifi.collectAsStateWithLifecycle()
    val enrollment = viewModel.enrollment.collectAsStateWithLifecycle()

    // The Scaffold's inner padding is applied before verticalScroll so the scrolling area starts
    // below the top bar. The horizontal padding comes after it, so it insets the content inside
    // the scroll.
    Scaffold(topBar = { TopAppBar(title = { Text("Réglages") }) }) { padding ->
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Each field shows the stored value and hands its edited draft to the matching
            // view-model setter only when the edit is committed.
            Section("Institut") {
                CommittedTextField(
                    value = settings.institutName,
                    onCommit = viewModel::setInstitutName,
                    label = "Nom de l'institut",
                )
                CommittedTextField(
                    value = settings.institutNote,
                    onCommit = viewModel::setInstitutNote,
                    label = "Mention de l'institut",
                )
                CommittedTextField(
                    value = settings.title,
                    onCommit = viewModel::setTitle,
                    label = "Titre",
                )
            }

            HorizontalDivider()

            Section("Sonde") {
                CommittedTextField(
                    value = settings.probeSsidPrefix,
                    onCommit = viewModel::setProbeSsidPrefix,
                    label = "Réseau Wi-Fi de la sonde",
                )
                CommittedTextField(
                    value = settings.probePassword,
                    onCommit = viewModel::setProbePassword,
                    label = "Mot de passe Wi-Fi de la sonde",
                )
                // The Uri keyboard type only changes the soft keyboard layout. Any text is still
                // accepted and committed as typed.
                CommittedTextField(
                    value = settings.deviceHost,
                    onCommit = viewModel::setDeviceHost,
                    label = "Adresse de la sonde",
                    keyboardType = KeyboardType.Uri,
                )
                // Gets the current Wi-Fi connection state and starts or stops the probe connection
                // through the view model.
                ProbeWifiControls(
                    state = wifi,
                    onConnect = viewModel::connectToProbe,
                    onDisconnect = viewModel::disconnectFromProbe,
                )
            }

            HorizontalDivider()

            Section("Compte") {
                CommittedTextField(
                    value = settings.practitioner,
                    onCommit = viewModel::setPractitioner,
                    label = "Nom de l'opérateur",
                )
                // Receives the view model and the raw State holders rather than unwrapped values.
                SettingsScreenContent(viewModel, settingsState, enrollment)
            }

            HorizontalDivider()

            Section("À propos") { Credit() }
        }
    }
}

/**
 * Contrôles de connexion au Wi-Fi de la sonde.
 */
@Composable
fun ProbeWifiControls(
    state: ProbeWifiConnector.State,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // A single button toggles: when connected it disconnects, otherwise it connects.
    val connected = state is ProbeWifiConnector.State.Connected
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled only while Connecting, so a connection attempt cannot be started
        // twice.
        Button(
            onClick = if (connected) onDisconnect else onConnect,
            enabled = state !is ProbeWifiConnector.State.Connecting,
        ) {
            Text(
                when (state) {
                    is ProbeWifiConnector.State.Connected -> "Déconnecter"
                    is ProbeWifiConnector.State.Connecting -> "Connexion\u2026"
                    else -> "Connecter la sonde"
                },
            )
        }
    }
    // Only Connected, Refused and Unavailable produce a note, and Unavailable shows its own
    // reason. Any other state gets null and no text.
    val note =
        when (state) {
            is ProbeWifiConnector.State.Connected ->
                "Connectée. L'accès internet du téléphone reste actif en parallèle."
            is ProbeWifiConnector.State.Refused ->
                "Connexion refusée ou sonde introuvable."
            is ProbeWifiConnector.State.Unavailable -> state.reason
            else -> null
        }
    if (note != null) {
        Text(
            text = note,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Mention « Conçu par » suivie du sigle souligné, qui ouvre le site via
 * [LocalUriHandler].
 */
@Composable
fun Credit() {
    val uriHandler = LocalUriHandler.current
    // The underlined range is the last BRAND.length characters. With "Conçu par XYZ" (13 chars)
    // and BRAND of 3, the range is 10 until 13.
    val label = "Conçu par $BRAND"
    val credit =
        buildAnnotatedString {
            append(label)
            addStyle(
                SpanStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    textDecoration = TextDecoration.Underline,
                ),
                start = label.length - BRAND.length,
                end = label.length,
            )
            // The URL annotation covers exactly the same range as the underline, so only taps on
            // the brand find it.
            addStringAnnotation(
                tag = TAG_URL,
                annotation = SITE,
                start = label.length - BRAND.length,
                end = label.length,
            )
        }
    // A tap at a given offset looks up annotations spanning that offset. A tap on "Conçu par "
    // finds none, and firstOrNull then returns null, so nothing opens.
    ClickableText(
        text = credit,
        style =
            MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        onClick = { offset ->
            credit.getStringAnnotations(TAG_URL, start = offset, end = offset)
                .firstOrNull()?.let { uriHandler.openUri(it.item) }
        },
    )
}

/**
 * Stacks a small title above its content, with 8 dp between children.
 */
@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * Edits a copy of value and writes it back only on commit events, so the store is not written on
 * every keystroke.
 */
@Composable
internal fun CommittedTextField(
    value: String,
    onCommit: (String) -> Unit,
    label: String,
    supporting: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The draft starts from the stored value. Whenever value changes (after a commit or an
    // external update), LaunchedEffect replaces the draft with it.
    var draft by remember { mutableStateOf(value) }
    LaunchedEffect(value) { draft = value }
    // Valeurs toujours à jour, lues au moment de la sauvegarde.
    val brouillon by rememberUpdatedState(draft)
    // The remembered saver lambda is created once. These update-state wrappers let it read the
    // latest draft, stored value and callback instead of the ones from the first composition. It
    // skips the call when the draft equals the stored value, avoiding redundant writes.
    val enregistre by rememberUpdatedState(value)
    val commit by rememberUpdatedState(onCommit)
    val sauver = remember { { if (brouillon != enregistre) commit(brouillon) } }
    // Enregistre le brouillon quand le champ quitte la composition ou quand
    // l'activité est arrêtée (`ON_STOP`).
    DisposableEffect(Unit) { onDispose { sauver() } }
    // Saves when the activity stops, which covers the app going to background while a field is
    // still focused.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { sauver() }
    // The focus modifier is rebuilt on each recomposition with the current draft and value, so its
    // comparison uses fresh values. The Done action calls onCommit with the draft directly.
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChangedCommit(draft, value, onCommit),
        label = { Text(label) },
        supportingText = supporting?.let { text -> { Text(text) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onCommit(draft) }),
        singleLine = true,
    )
}

/** Confirme la saisie quand le champ perd le focus et que le brouillon diffère. */
private fun Modifier.onFocusChangedCommit(
    draft: String,
    committed: String,
    onCommit: (String) -> Unit,
): Modifier =
    onFocusChanged { state ->
        if (!state.isFocused && draft != committed) onCommit(draft)
    }

/**
 * Shows whether this device is enrolled. When it is not, it shows a form with an enrollment code
 * and an optional label, sent together through onEnroll. When it is enrolled, the form is replaced
 * by a forget action and a notice. The typed text lives only in this composable's remembered
 * state. The fields and button are disabled while the state is Working. A Failed state shows its
 * message with a button that calls onDismissError.
 */
@Composable
fun EnrollmentPanel(
    enrolled: Boolean,
    state: EnrollmentState,
    onEnroll: (String, String) -> Unit,
    onForget: () -> Unit,
    onDismissError: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // Une fois l'appareil enrôlé, on efface le code tapé.
    LaunchedEffect(enrolled) { if (enrolled) code = "" }

    // The chip is a status badge, and its click does nothing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        AssistChip(
            onClick = {},
            label = {
                Text(if (enrolled) "Appareil enrôlé" else "Appareil non enrôlé")
            },
        )
        if (enrolled) {
            TextButton(onClick = onForget) { Text("Oublier") }
        }
    }

    // Once enrolled, the panel stops after the notice, so the code field, label field and button
    // are not composed.
    if (enrolled) {
        Text(
            "« Oublier » efface le jeton sur ce téléphone seulement. En cas " +
                "de perte, révoque l'appareil depuis l'administration.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    // Each change is uppercased, so pasted or lowercase input such as "ab12" is stored as "AB12".
    // The Characters capitalization option only hints the keyboard.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.uppercase() },
        label = { Text("Code d'enrôlement") },
        supportingText = { Text("Code fourni par l'administration.") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        enabled = state !is EnrollmentState.Working,
        keyboardOptions =
            KeyboardOptions(imeAction = ImeAction.Next, capitalization = KeyboardCapitalization.Characters),
    )
    // Done from the label field enrolls only when the code is not blank, matching the button's
    // enabled rule.
    OutlinedTextField(
        value = label,
        onValueChange = { label = it },
        label = { Text("Étiquette de l'appareil (optionnel)") },
        supportingText = { Text("Permet de reconnaître l'appareil.") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        enabled = state !is EnrollmentState.Working,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (code.isNotBlank()) onEnroll(code, label) }),
    )
    // The button requires a non-blank code and no enrollment in progress. Its label switches to a
    // progress text while the state is Working.
    Button(
        onClick = { onEnroll(code, label) },
        enabled = code.isNotBlank() && state !is EnrollmentState.Working,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (state is EnrollmentState.Working) "Enrôlement\u2026" else "Enrôler cet appareil")
    }
    // The error text and OK button appear only for Failed. OK hands dismissal to the caller
    // through onDismissError.
    if (state is EnrollmentState.Failed) {
        Text(
            state.message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onClick = onDismissError) { Text("OK") }
    }
}
