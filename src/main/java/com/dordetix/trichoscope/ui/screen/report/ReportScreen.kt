/*
 * Renders one analysis report from the ReportViewModel's ui state. The top-level screen collects
 * that state, asks the view model to load a saved report when given an id, and then shows either a
 * centred placeholder column or a scrolling column of sections. Each private composable gets the
 * state or one slice of it and passes user actions back through view-model method references:
 * share, save, confirm or clear a pathology, retry the protocol. The only state held here is the
 * snackbar host and the picker's open flag. Dates use one shared French pattern, rendered in the
 * device's time zone.
 */
package com.dordetix.trichoscope.ui.screen.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.dordetix.trichoscope.domain.model.AnalysisModule
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.model.Finding
import com.dordetix.trichoscope.domain.model.FindingSeverity
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.ProtocolStep
import com.dordetix.trichoscope.domain.model.ReportCapture
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import com.dordetix.trichoscope.ui.theme.MmmError
import com.dordetix.trichoscope.ui.theme.MmmSuccess
import com.dordetix.trichoscope.ui.theme.MmmWarning
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * DateTimeFormatter is immutable and thread-safe, so one top-level instance serves every
 * recomposition. The pattern has a day of month, a month name and a year, so callers turn their
 * timestamp into a zoned value with atZone(ZoneId.systemDefault()) before formatting.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/**
 * Le rapport d'une analyse : photos, résultats par module, constats, épaisseur du cheveu
 * (avec la mesure antérieure comparable), orientation diagnostique et protocole de soin.
 * Sans [reportId], l'écran montre l'analyse que le [ReportViewModel] tient déjà, ou invite
 * à en lancer une.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScreen(
    reportId: String?,
    onStartAnalysis: () -> Unit,
    onBack: () -> Unit,
    onOpenServerReport: (String) -> Unit,
    viewModel: ReportViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // screen in the background does not keep recomposing.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Read during composition because share needs a Context and the click lambda runs outside
    // composition.
    val context = LocalContext.current
    // Remembered so that the queue of pending snackbars survives recompositions.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on reportId, so the load runs again only when the id changes, not on every
    // recomposition. A null or blank id loads nothing and leaves whatever the view model already
    // holds.
    LaunchedEffect(reportId) {
        if (!reportId.isNullOrBlank()) viewModel.loadSavedReport(reportId)
    }
    // Read once per composition. Null selects the placeholder branch and hides the share action;
    // non-null selects the report branch.
    val results = state.effectiveResults
    // Once a report is shown, errors (save, share) pass through the snackbar and are consumed;
    // before that, the error replaces the content.
    LaunchedEffect(state.errorMessage, results != null) {
        val message = state.errorMessage
        if (message != null && results != null) {
            snackbar.showSnackbar(message)
            viewModel.consumeError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.moduleId?.let { moduleLabelFor(it) } ?: "Rapport") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (results != null) {
                        // The share action exists only in the results branch of the top bar, so
                        // share is never called without results.
                        IconButton(onClick = { viewModel.share(context) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Partager en PDF")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (results == null) {
            // Placeholder shown while there are no results: an error message, a spinner during a
            // load, or an empty notice.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val message = state.errorMessage
                // The order matters: an error wins over the spinner, so a failed load stops
                // spinning. With no error and a non-blank id, the screen is still loading. With
                // neither, there is nothing to show.
                when {
                    message != null -> Text(message, textAlign = TextAlign.Center)
                    !reportId.isNullOrBlank() -> CircularProgressIndicator()
                    else -> Text("Aucun rapport à afficher.", textAlign = TextAlign.Center)
                }
                // The new-analysis button hides only during a load. With reportId "r1" and no
                // error you get a spinner alone; with a null id you get the empty notice plus the
                // button; with an error you get the message plus the button in both cases.
                if (message != null || reportId.isNullOrBlank()) {
                    Button(onClick = onStartAnalysis) { Text("Nouvelle analyse") }
                }
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The date header depends on state.report, not on results, so it is skipped whenever
            // report is null even though results are shown.
            state.report?.let {
                Text(
                    "Analyse du ${DATE_FORMAT.format(it.capturedAt.atZone(ZoneId.systemDefault()))}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Either flag shows the offline notice: the state's own offline flag, or results
            // marked as a fallback.
            if (state.isOffline || results.isFallback) {
                Text(
                    "Rapport hors ligne : ces résultats viennent des données embarquées, faute de connexion.",
                    color = MmmWarning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Images(state)

            // The issue list is joined with ", ". A null imageQuality, a null list or an empty
            // list all give a blank string, which falls back to "qualité insuffisante". For
            // example, issues ["a", "b"] read "Images inexploitables : a, b".
            if (state.imagesUnusable) {
                Text(
                    "Images inexploitables : " +
                        (results.imageQuality?.issues?.joinToString(", ").orEmpty().ifBlank { "qualité insuffisante" }),
                    color = MmmError,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Results(results)

            // An empty list drops the whole card, while Results keeps its card and says that no
            // module was evaluated.
            if (results.findings.isNotEmpty()) Findings(results.findings)

            // The thickness card and the comparison both need measurements. The previous row also
            // needs state.previous, so a first measurement shows the card alone.
            results.measurements?.let { measurements ->
                HairThicknessCard(measurements)
                state.previous?.let { PreviousMeasureRow(it, measurements) }
            }

            // An empty catalogue hides the picker entirely, so no orientation can be confirmed or
            // cleared from this screen.
            if (state.catalogue.isNotEmpty()) {
                OrientationPicker(
                    state = state,
                    onConfirm = viewModel::confirmPathology,
                    onClear = viewModel::clearPathology,
                )
            }
            // Always called. It draws nothing when the protocol is neither loading nor unavailable
            // and state.protocol is null.
            ProtocolSection(state, onRetry = viewModel::retryProtocol)

            Actions(
                state = state,
                onSave = viewModel::save,
                onOpenServerReport = onOpenServerReport,
                onStartAnalysis = onStartAnalysis,
            )
        }
    }
}

/** Les photos : la trame en mémoire d'une analyse fraîche, sinon les captures enregistrées. */
@Composable
private fun Images(state: ReportUiState) {
    // A bitmap in memory takes precedence: while it is set, the saved captures are not drawn at
    // all.
    val bitmap = state.imageBitmap
    // orEmpty turns a null report into no captures, so with no bitmap either, this column stays
    // empty.
    val captures: List<ReportCapture> = state.report?.allCaptures.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Capture analysée",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(8.dp)),
            )
        } else {
            // Each capture gets the same 4:3 cropped, rounded frame as the live bitmap, so both
            // sources line up the same way.
            captures.forEachIndexed { index, capture ->
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank URI (report saved without an image) shows a placeholder instead.
                    if (capture.imageUri.isNotBlank()) {
                        AsyncImage(
                            model = capture.imageUri,
                            contentDescription = "Photo ${index + 1}",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Text("Pas d'image", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The caption appears when there are several photos or when the single photo has a
                // specific zone. A lone capture in ScalpZone.OTHER gets no caption, since "Photo
                // 1" alone would add nothing.
                if (captures.size > 1 || capture.zone != ScalpZone.OTHER) {
                    Text(
                        "Photo ${index + 1} · ${capture.zone.label}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Une carte de la largeur de l'écran, sous un titre. */
@Composable
private fun TitledCard(title: String, spacing: Dp = 8.dp, content: @Composable ColumnScope.() -> Unit) {
    // Full-width card. The spacing applies between the title and each child of content, since they
    // share one Column.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun Results(results: AnalysisResult) {
    TitledCard("Résultats") {
        // Shows overallQuality through its string template as it stands.
        Text("Qualité globale : ${results.overallQuality}", style = MaterialTheme.typography.bodyMedium)
        // Both scores are multiplied by 100 and truncated by toInt, not rounded: 0.876 shows as 87
        // %, and 0.999 as 99 %.
        Text(
            "Confiance dans les images : ${(results.imageConfidence * 100).toInt()} %" +
                " · Force des critères : ${(results.criteriaStrength * 100).toInt()} %",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The card still renders with an empty module list, so this line is its only body besides
        // the two score lines.
        if (results.modules.isEmpty()) {
            Text("Aucun module évalué", style = MaterialTheme.typography.bodyMedium)
        }
        results.modules.forEach { ModuleBlock(it) }
    }
}

@Composable
private fun ModuleBlock(module: AnalysisModule) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // moduleLabelFor maps the module id to its display name, and the level label of the whole
        // module follows the dash.
        Text(
            "${moduleLabelFor(module.id)} — ${module.levelLabel}",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        // One row per block. Modifier.weight(1f) lets the axis label take the free width, which
        // pushes the level label to the right edge.
        module.blocks.forEach { bloc ->
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(bloc.axis.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text(bloc.level.label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
            // Blank descriptions are skipped, so blocks without text add no empty line.
            if (bloc.description.isNotBlank()) {
                Text(
                    bloc.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (module.description.isNotBlank()) {
            Text(module.description, style = MaterialTheme.typography.bodyMedium)
        }
        // Each recommendation becomes its own bulleted line, after the module description.
        module.recommendations.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun Findings(findings: List<Finding>) {
    TitledCard("Constats", spacing = 6.dp) {
        findings.forEach { finding ->
            val (color, tag) = when (finding.severity) {
                FindingSeverity.GOOD -> MmmSuccess to "bon"
                FindingSeverity.WATCH -> MmmWarning to "à surveiller"
                FindingSeverity.ISSUE -> MmmError to "problème"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // captureIndex counts from zero, while the captions count from one: index 0 reads
                // "Photo 1", matching the captions under Images.
                Text(
                    "Photo ${finding.captureIndex + 1} · ${finding.label}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(tag, color = color, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** La mesure antérieure comparable et l'écart du diamètre médian actuel. */
@Composable
private fun PreviousMeasureRow(previous: PreviousMeasure, measurements: Measurements) {
    val date = DATE_FORMAT.format(previous.capturedAt.atZone(ZoneId.systemDefault()))
    // A null zone id gives an empty suffix. Otherwise ScalpZone.fromId resolves the id, and its
    // label follows a " · " separator.
    val zone = previous.zone?.let { " · ${ScalpZone.fromId(it).label}" }.orEmpty()
    // Null when the current measurements have no shaft part. Then only the previous value is
    // shown, with no difference.
    val current = measurements.shaft?.medianUm
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "Mesure précédente : %.0f µm le %s%s".format(previous.medianUm, date, zone),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (current != null) {
            // The %+ flag always prints a sign, and %.0f rounds half up. With current 62.4 and
            // previous 70, this reads "-8 µm (62 µm aujourd'hui)". With current 73 it would read
            // "+3 µm".
            Text(
                "Évolution : %+.0f µm (%.0f µm aujourd'hui)".format(current - previous.medianUm, current),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Sélecteur de l'orientation diagnostique : une entrée la confirme, « Aucune confirmation » l'efface. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrientationPicker(
    state: ReportUiState,
    onConfirm: (String) -> Unit,
    onClear: () -> Unit,
) {
    // The open flag lives only in this composable. It resets whenever the picker leaves
    // composition, for example when the catalogue becomes empty.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Orientation diagnostique", style = MaterialTheme.typography.titleMedium)
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
            // A blank confirmed code shows "Aucune confirmation"; otherwise state::titreDe turns
            // the code into its displayed title. PrimaryNotEditable anchors the menu to a
            // read-only field that opens it on tap.
            OutlinedTextField(
                value = state.confirmedPathology.takeIf { it.isNotBlank() }?.let(state::titreDe)
                    ?: "Aucune confirmation",
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            )
            // ExposedDropdownMenu is a member of the box's scope, which is why no import for it is
            // needed.
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // onClear is called only when a code is actually confirmed, so picking this entry
                // with nothing confirmed just closes the menu.
                DropdownMenuItem(
                    text = { Text("Aucune confirmation") },
                    onClick = {
                        expanded = false
                        if (state.confirmedPathology.isNotBlank()) onClear()
                    },
                )
                // Each entry shows its title and, when present, its severity, and sends only its
                // code to onConfirm. The menu closes first.
                state.catalogue.forEach { pathology ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(pathology.title)
                                pathology.severity?.let {
                                    Text(it, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        },
                        onClick = {
                            expanded = false
                            onConfirm(pathology.code)
                        },
                    )
                }
            }
        }
        // The signs come from the catalogue entry whose code equals the confirmed one. Nothing
        // shows if the code is blank, is not in the catalogue, or has an empty list of signs.
        state.catalogue.firstOrNull { it.code == state.confirmedPathology }?.signs
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Text(
                    "Signes : ${it.joinToString(", ")}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
    }
}

@Composable
private fun ProtocolSection(state: ReportUiState, onRetry: () -> Unit) {
    // Copied into a local val so that the is-check and the read of reason below refer to the same
    // value.
    val protocolState = state.protocolState
    val protocol = state.protocol
    // Loading and Unavailable are checked before protocol, so any protocol held at that time stays
    // hidden until the state moves on.
    when {
        protocolState is ProtocolState.Loading ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Protocole de soin en cours de récupération…", style = MaterialTheme.typography.bodyMedium)
            }

        protocolState is ProtocolState.Unavailable ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Protocole indisponible : ${protocolState.reason}",
                    color = MmmError,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Retry goes back to the view model. The section then shows whatever protocolState
                // and protocol become next.
                TextButton(onClick = onRetry) { Text("Réessayer") }
            }

        protocol != null -> ProtocolCard(protocol)
    }
}

@Composable
private fun ProtocolCard(protocol: Protocol) {
    TitledCard("Protocole de soin") {
        // listOfNotNull drops a missing main or secondary problem. A severity is added in
        // parentheses, so a title "T" with severity "s" reads "T (s)".
        listOfNotNull(protocol.mainProblem, protocol.secondaryProblem).forEach { problem ->
            Text(
                problem.title + problem.severity?.let { " ($it)" }.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        protocol.indicators.forEach {
            Text("${it.label} : ${it.score}", style = MaterialTheme.typography.bodySmall)
        }
        // Steps are sorted by their order field rather than list position. sortedBy is stable, so
        // steps with equal orders keep the order of the list.
        protocol.steps.sortedBy { it.order }.forEach { StepRow(it) }
        if (protocol.complementary.isNotEmpty()) {
            Text("En complément", style = MaterialTheme.typography.titleSmall)
            protocol.complementary.sortedBy { it.order }.forEach { StepRow(it) }
        }
        // Held in a local val so that, inside the let below, bundle can be read without another
        // null check.
        val bundle = protocol.bundle
        bundle?.title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        bundle?.whyText?.let { why ->
            Text(bundle.whyHeading ?: "À savoir", style = MaterialTheme.typography.titleSmall)
            // The server sends this block as HTML; tags are dropped as in the PDF.
            Text(why.replace(Regex("<[^>]+>"), ""), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun StepRow(step: ProtocolStep) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Phase and product title are joined with " · ", and null parts are dropped. With both
        // null the joined string is empty, and the heading falls back to "Étape".
        Text(
            listOfNotNull(step.phase, step.product?.title).joinToString(" · ").ifBlank { "Étape" },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // The price line appears only when the product has a price. A null currency is dropped, so
        // only the price is shown.
        step.product?.price?.let { price ->
            Text(
                listOfNotNull(price, step.product.currency).joinToString(" "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        step.posology?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Actions(
    state: ReportUiState,
    onSave: () -> Unit,
    onOpenServerReport: (String) -> Unit,
    onStartAnalysis: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The save button disappears once the report is saved. While a save runs it stays visible
        // but disabled, with a progress label, so taps do not call onSave again.
        if (!state.isSaved) {
            Button(onClick = onSave, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.isSaving) "Enregistrement…" else "Enregistrer")
            }
        }
        // The printable report needs a report id to open, so it is offered only when state.report
        // exists.
        state.report?.let { report ->
            OutlinedButton(onClick = { onOpenServerReport(report.id) }, modifier = Modifier.fillMaxWidth()) {
                Text("Rapport imprimable")
            }
        }
        OutlinedButton(onClick = onStartAnalysis, modifier = Modifier.fillMaxWidth()) {
            Text("Nouvelle analyse")
        }
    }
}
