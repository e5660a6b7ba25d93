/*
 * Renders a client's detail screen from four flows of ClientDetailViewModel, collected as
 * lifecycle-aware state: a client header with session selection, a clickable banner for pending
 * sessions, and the list of analysis reports. A comparison mode is kept in saveable state together
 * with the picked report IDs. It hides the header and banner, turns report rows into checkable
 * items limited to the module of the first pick, and hands exactly two IDs to onCompare.
 * EnAttenteRow and ReportRow only render their arguments and forward taps.
 */
package com.dordetix.trichoscope.ui.screen.clients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats capture times with French month names and a 24-hour clock, so an afternoon capture reads
 * 14:05 rather than 2:05. The quoted 'à' is printed literally between the date and the time.
 */
private val DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM yyyy 'à' HH:mm", Locale.FRENCH)

/**
 * Fiche client : coordonnées, séance en attente et liste des analyses, avec un mode
 * de comparaison de deux analyses. La logique est dans [ClientDetailViewModel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientDetailScreen(
    onBack: () -> Unit,
    onOpenReport: (String) -> Unit,
    onCompare: (String, String) -> Unit = { _, _ -> },
    onSelectedForSession: () -> Unit = {},
    onOpenQueue: () -> Unit = {},
    viewModel: ClientDetailViewModel = hiltViewModel()
) {
    val client by viewModel.client.collectAsStateWithLifecycle()
    val reports by viewModel.reports.collectAsStateWithLifecycle()
    val pending by viewModel.pending.collectAsStateWithLifecycle()
    val sessionClient by viewModel.sessionClient.collectAsStateWithLifecycle()
    // The non-null check on client matters: while both flows are still null, null == null would be
    // true, and the select button would show as already selected and disabled.
    val isSessionClient = client != null && client?.id == sessionClient?.id

    // Mode comparaison : jusqu'à deux analyses sélectionnées (ordre de sélection), du même module.
    var comparing by rememberSaveable { mutableStateOf(false) }
    // Report IDs in the order they were tapped. The first one decides pinnedModule and becomes the
    // first argument of onCompare.
    var picked by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Null when nothing is picked, or when the first picked ID is no longer among the reports. In
    // that case every row is selectable again.
    val pinnedModule = picked.firstOrNull()?.let { id -> reports.firstOrNull { it.id == id }?.moduleId }

    // Clears the picks as well as the flag, so a later comparison starts from an empty selection.
    // It is called by the close icon and after onCompare.
    fun exitComparison() {
        comparing = false
        picked = emptyList()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (comparing) {
                        Text("Comparer")
                    } else {
                        Text(client?.name ?: "")
                    }
                },
                navigationIcon = {
                    if (comparing) {
                        IconButton(onClick = { exitComparison() }) {
                            Icon(Icons.Default.Close, contentDescription = "Annuler")
                        }
                    } else {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                        }
                    }
                },
                actions = {
                    if (!comparing && reports.size >= 2) {
                        // Comparison is offered from two reports up, but they are not checked to
                        // share a module, so after the first pick it may be the only selectable
                        // row.
                        TextButton(onClick = { comparing = true }) { Text("Comparer") }
                    }
                }
            )
        },
        bottomBar = {
            if (comparing) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // picked can never hold more than two IDs because of the takeLast(2) below, so
                    // the else branch means exactly two.
                    val hint = when (picked.size) {
                        0 -> "Sélectionne une première analyse."
                        1 -> "Sélectionne une seconde analyse du même module."
                        else -> "Deux analyses sélectionnées."
                    }
                    Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The button is enabled only when picked holds two IDs, which keeps picked[0]
                    // and picked[1] in range. The comparison is left only after onCompare has
                    // received them.
                    Button(
                        onClick = { onCompare(picked[0], picked[1]); exitComparison() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = picked.size == 2
                    ) { Text("Comparer ces deux analyses") }
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // En-tête client (contact, notes, lien Shopify), masqué en mode comparaison.
            if (!comparing) client?.let { c ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // listOfNotNull drops an absent phone or email, so a single value shows
                    // without a separator and two nulls hide the line.
                    val contact = listOfNotNull(c.phone, c.email).joinToString(" · ")
                    if (contact.isNotEmpty()) Text(contact, style = MaterialTheme.typography.bodyMedium)
                    c.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The Shopify link takes precedence, so the pending-sync chip appears only
                        // for unlinked clients. Both chips have empty click handlers and are
                        // purely informative.
                        if (c.isLinkedToShopify) {
                            AssistChip(onClick = {}, label = { Text("Lié à Shopify") })
                        } else if (c.pendingSync) {
                            AssistChip(onClick = {}, label = { Text("Synchronisation en attente") })
                        }
                    }
                    // Sélection du client pour la séance ; désactivé s'il est déjà le client de la séance.
                    Button(
                        onClick = {
                            viewModel.selectForSession()
                            onSelectedForSession()
                        },
                        enabled = !isSessionClient,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (isSessionClient) "Sélectionné ✓" else "Sélectionner") }
                }
                // The divider sits inside the let, so it disappears with the header while there is
                // no client or while comparison is on.
                HorizontalDivider()
            }

            // Bandeau « séance en attente » cliquable, masqué en mode comparaison.
            if (!comparing) pending?.let { p ->
                EnAttenteRow(p, onClick = onOpenQueue)
                HorizontalDivider()
            }

            // The count covers every report, including those of other modules that are disabled
            // during comparison.
            Text(
                "Analyses (${reports.size})",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
            )

            if (reports.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "Aucune analyse enregistrée pour ce client.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by report ID, so IDs must be unique within reports, because
                    // LazyColumn rejects duplicate keys.
                    items(reports.size, key = { reports[it].id }) { i ->
                        val report = reports[i]
                        // Every row is comparable until the first pick. After that, only rows of
                        // the pinned module are comparable, which includes the picked rows
                        // themselves.
                        val comparable = pinnedModule == null || report.moduleId == pinnedModule
                        ReportRow(
                            report = report,
                            comparing = comparing,
                            isPicked = report.id in picked,
                            enabled = !comparing || comparable,
                            onClick = {
                                if (comparing) {
                                    // Tapping a picked row removes it; any other tap appends the
                                    // ID and keeps the two most recent. Example: with [A, B],
                                    // tapping C gives [A, B, C] and then [B, C], so B becomes
                                    // first and its module is pinned. Unpicking A from [A, B]
                                    // leaves [B].
                                    picked = if (report.id in picked) picked - report.id
                                    else (picked + report.id).takeLast(2)
                                } else {
                                    onOpenReport(report.id)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Banner for a client's pending capture sessions, with the whole row calling onClick. It picks
 * singular or plural wording for sessions and shots, and zero takes the plural. When
 * pending.failed is true, the title turns to the error colour and the status line becomes a tap
 * prompt.
 */
@Composable
private fun EnAttenteRow(pending: ClientPending, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            val label = if (pending.sessions == 1) "1 séance en attente" else "${pending.sessions} séances en attente"
            Text(
                label,
                style = MaterialTheme.typography.bodyLarge,
                color = if (pending.failed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface
            )
            val shotsLabel = if (pending.shots == 1) "1 cliché" else "${pending.shots} clichés"
            val pendingStatus = if (pending.failed) "une analyse a échoué, touche pour voir"
                                else "pas encore analysés"
            Text(
                "$shotsLabel · $pendingStatus",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Row for one report whose click is disabled when enabled is false. When enabled is false, the
 * module title is also greyed, and in comparison mode a checkbox reflects isPicked.
 */
@Composable
private fun ReportRow(
    report: AnalysisReport,
    comparing: Boolean,
    isPicked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (comparing) {
            // onCheckedChange = null makes the checkbox display-only, so taps reach the row's
            // clickable and its toggle logic.
            Checkbox(checked = isPicked, onCheckedChange = null, enabled = enabled)
        }
        Column(modifier = Modifier.weight(1f).padding(start = if (comparing) 8.dp else 0.dp)) {
            Text(
                moduleLabelFor(report.moduleId),
                style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // capturedAt is converted in the device's default time zone, so the shown hour depends
            // on the device's zone setting.
            val dateLabel = DATE_FORMAT.format(report.capturedAt.atZone(ZoneId.systemDefault()))
            // The zone count is appended only when a report has more than one capture.
            val zones = report.captures.size
            Text(
                if (zones > 1) "$dateLabel · ${zones} zones" else dateLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Badge des analyses produites hors ligne.
        if (report.isOfflineFallback) {
            AssistChip(onClick = {}, label = { Text("Analyse hors-ligne") })
        }
        // Nombre de blocs de niveau MARQUE du premier module.
        report.results.modules.firstOrNull()?.let { m ->
            val marques = m.blocks.count { it.level == BlockLevel.MARQUE }
            // Only the first module's blocks are counted, and zero shows a dash. A report with no
            // modules shows no figure at all.
            Text(
                if (marques > 0) "$marques" else "—",
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
