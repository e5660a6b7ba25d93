/*
 * Shows two analysis reports of one module side by side and how each axis changed between them.
 * ComparisonScreen collects the view model's UI state and picks one of three views: a spinner, a
 * centred reason text, or ComparisonContent. ComparisonContent stacks the module label, two
 * equal-width SidePanels, the DeltaCard, an optional latest description and an optional offline
 * warning. formatDate and elapsedLabel are pure helpers that turn a report's capture instant and
 * the comparison's elapsed duration into French text.
 */
package com.dordetix.trichoscope.ui.screen.compare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.dordetix.trichoscope.R
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import com.dordetix.trichoscope.ui.theme.MmmError
import com.dordetix.trichoscope.ui.theme.MmmSuccess
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Built once and shared by every call; the French locale makes the abbreviated month name French,
 * and "d" leaves the day unpadded.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComparisonScreen(
    onBack: () -> Unit,
    viewModel: ComparisonViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // screen through the delegated read.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.compare_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // Binding the state to a local lets the branches smart-cast it; a delegated property
            // cannot be smart-cast, so current.reason and current.comparison depend on this
            // binding.
            when (val current = state) {
                // Loading is matched by equality rather than "is", so it is expected to be a
                // single object.
                ComparisonUiState.Loading -> CircularProgressIndicator()
                is ComparisonUiState.Unavailable ->
                    Text(
                        current.reason,
                        modifier = Modifier.padding(32.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                is ComparisonUiState.Ready -> ComparisonContent(current.comparison)
            }
        }
    }
}

@Composable
private fun ComparisonContent(comparison: Comparison) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = moduleLabelFor(comparison.moduleId),
            style = MaterialTheme.typography.titleMedium,
        )

        // Les deux analyses, côte à côte.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both panels take weight 1f, so each gets half of the width left after the 12dp gap
            // and neither grows with its image or label.
            SidePanel(
                heading = "Avant",
                report = comparison.before,
                label = comparison.beforeLabel,
                modifier = Modifier.weight(1f),
            )
            SidePanel(
                heading = "Après",
                report = comparison.after,
                label = comparison.afterLabel,
                modifier = Modifier.weight(1f),
            )
        }

        DeltaCard(comparison)

        // The whole section, heading included, is omitted when afterDescription is null.
        comparison.afterDescription?.let { description ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Constat le plus récent",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(description, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The warning sits last so it stays below the deltas it qualifies; it appears only when
        // the comparison flags an offline side.
        if (comparison.hasOfflineSide) {
            Text(
                "L'une des deux analyses provient des données embarquées, faute de connexion. L'écart ne reflète pas une évolution mesurée.",
                color = MmmError,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SidePanel(
    heading: String,
    report: AnalysisReport,
    label: String?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(heading, style = MaterialTheme.typography.labelMedium)
        // The fixed 4:3 frame keeps both panels aligned even when one side shows the placeholder
        // text instead of an image. Clip is applied last so the loaded image is cut to the rounded
        // corners.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank URI, whether empty or only whitespace, shows the placeholder text and starts
            // no image load.
            if (report.imageUri.isNotBlank()) {
                AsyncImage(
                    model = report.imageUri,
                    contentDescription = "Capture du ${formatDate(report)}",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(
                    "Pas d'image",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text(formatDate(report), style = MaterialTheme.typography.bodySmall)
        // A null label adds no row at all, so the two panels can end at different heights; the Row
        // above aligns them to the top.
        label?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun DeltaCard(comparison: Comparison) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Évolution par axe",
                style = MaterialTheme.typography.titleMedium,
            )
            // One row per entry, in the order the comparison lists its axes; an empty list leaves
            // only the explanatory text and the elapsed line.
            comparison.axes.forEach { axe -> AxisRow(axe) }
            Text(
                "Chaque axe se lit seul. Un écart global mêlerait une inflammation résorbée et une architecture dégradée, qui s'annuleraient sans que rien ne le montre.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                elapsedLabel(comparison),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AxisRow(axe: AxisChange) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(axe.axis.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A missing level on either side shows as a dash, so a row still reads, say, "— → after
        // label" when only one report graded that axis.
        val before = axe.before?.label ?: "—"
        val after = axe.after?.label ?: "—"
        val sens = axe.sens
        // The colour depends only on the sign of sens. For example, sens 2 gives MmmError and sens
        // -1 gives MmmSuccess. Zero uses the normal text colour, and null uses the muted variant
        // because no direction can be shown.
        val color =
            when {
                sens == null -> MaterialTheme.colorScheme.onSurfaceVariant
                sens > 0 -> MmmError // s'est aggravé
                sens < 0 -> MmmSuccess // s'est amélioré
                else -> MaterialTheme.colorScheme.onSurface
            }
        Text("$before → $after", color = color, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The instant is shown in the device's default zone, so a capture near midnight can show a
 * different day on devices set to different zones.
 */
private fun formatDate(report: AnalysisReport): String =
    DATE_FORMAT.format(report.capturedAt.atZone(ZoneId.systemDefault()))

/** Le temps écoulé entre les deux analyses, en mots. */
private fun elapsedLabel(comparison: Comparison): String {
    // abs makes the label independent of which report is older. toDays truncates to whole days, so
    // a gap of 23 hours counts as 0 and reads "Le même jour".
    val jours = abs(comparison.elapsed.toDays())
    return when {
        jours == 0L -> "Le même jour"
        jours == 1L -> "À un jour d'intervalle"
        // The thresholds are checked in order with truncating division. 10 days stays in days, 20
        // days gives 20/7 = 2 weeks, 59 days gives 8 weeks, and 60 days switches to 60/30 = 2
        // months.
        jours < 14L -> "À $jours jours d'intervalle"
        jours < 60L -> "À ${jours / 7} semaines d'intervalle"
        else -> "À ${jours / 30} mois d'intervalle"
    }
}
