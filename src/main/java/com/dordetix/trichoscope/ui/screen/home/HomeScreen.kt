/*
 * Builds the home dashboard in Jetpack Compose. HomeScreen takes its state from a Hilt-provided
 * HomeViewModel and passes it, with every click callback unchanged, to the stateless
 * HomeScreenContent. That function draws a header, then either a loading spinner or these sections
 * in order: a pending-captures card, recent clients, recent analyses and a row of quick actions.
 * All sections share the SectionCard frame and the EmptyHint text. Capture times are formatted by
 * one shared formatter in the device's time zone.
 */
package com.dordetix.trichoscope.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.ui.screen.analysis.moduleLabelFor
import com.dordetix.trichoscope.ui.theme.MmmGrey100
import com.dordetix.trichoscope.ui.theme.MmmGrey300
import com.dordetix.trichoscope.ui.theme.MmmGrey600
import com.dordetix.trichoscope.ui.theme.MmmInk
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Only this entry point touches the view model. The state flows one way into HomeScreenContent,
 * and user actions flow back out through the lambdas, which default to no-ops.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onAnalyseClick: () -> Unit = {},
    onClientsClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onClientClick: (Client) -> Unit = {},
    onLastReportClick: (AnalysisReport) -> Unit = {},
    onPendingClick: () -> Unit = {},
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // HomeUiState it emits recomposes the content below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    HomeScreenContent(
        state = state,
        modifier = modifier,
        onAnalyseClick = onAnalyseClick,
        onClientsClick = onClientsClick,
        onSettingsClick = onSettingsClick,
        onClientClick = onClientClick,
        onLastReportClick = onLastReportClick,
        onPendingClick = onPendingClick,
    )
}

/**
 * Takes the state as a plain parameter, so it can be rendered from a fixed HomeUiState without any
 * view model.
 */
@Composable
fun HomeScreenContent(
    state: HomeUiState,
    modifier: Modifier = Modifier,
    onAnalyseClick: () -> Unit = {},
    onClientsClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onClientClick: (Client) -> Unit = {},
    onLastReportClick: (AnalysisReport) -> Unit = {},
    onPendingClick: () -> Unit = {},
) {
    // Modifier order matters here. The background is applied before verticalScroll so the grey
    // fills the whole viewport. The padding comes after it, so the padding is part of the scrolled
    // content. spacedBy puts 20dp between the header and each card.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MmmGrey100)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Header()

        // While loading, only the header and spinner are shown. The quick action buttons are also
        // hidden, so no navigation is offered until isLoading turns false.
        if (state.isLoading) {
            LoadingBlock()
        } else {
            // The card appears only for a positive count. Zero, or any negative value, hides it
            // entirely.
            if (state.pending > 0) {
                PendingAnalysesCard(
                    pending = state.pending,
                    onClick = onPendingClick,
                )
            }

            // Once loading ends, the recent clients and recent analyses cards are always drawn,
            // even when their lists are empty; each then shows its own hint.
            RecentClientsCard(
                clients = state.recentClients,
                onClientClick = onClientClick,
            )

            RecentAnalysesCard(
                analyses = state.recentAnalyses,
                onClick = onLastReportClick,
            )

            QuickActionsRow(
                onAnalyseClick = onAnalyseClick,
                onClientsClick = onClientsClick,
                onSettingsClick = onSettingsClick,
            )
        }
    }
}

@Composable
private fun Header() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Exemplar Trichoscope",
            color = MmmInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Tableau de bord",
            color = MmmGrey600,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun LoadingBlock() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MmmInk)
    }
}

@Composable
fun RecentClientsCard(
    clients: List<Client>,
    onClientClick: (Client) -> Unit,
) {
    SectionCard(title = "Derniers clients") {
        if (clients.isEmpty()) {
            EmptyHint("Aucun client enregistré pour le moment.")
        } else {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keys come from client ids, so a chip keeps its identity when the list changes.
                // LazyRow requires keys to be unique and throws if two clients share an id.
                items(clients, key = { it.id }) { client ->
                    ClientChip(
                        client = client,
                        onClick = { onClientClick(client) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ClientChip(
    client: Client,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the touch ripple follows the rounded corners. padding comes
    // after it, so the 8dp margin is part of the touch area. The fixed 76dp width makes every chip
    // the same size.
    Column(
        modifier = Modifier
            .width(76.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(MmmGrey300),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Person,
                contentDescription = null,
                tint = MmmInk,
            )
        }
        Spacer(Modifier.height(6.dp))
        // With maxLines 1 and no overflow setting, a long name is cut off at the chip edge instead
        // of ending with an ellipsis.
        Text(
            text = client.name,
            color = MmmInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun PendingAnalysesCard(
    pending: Int,
    onClick: () -> Unit,
) {
    SectionCard(title = "Analyses en attente") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f makes the text column take all the row width left over, which leaves the
            // whole card row tappable.
            Column(modifier = Modifier.weight(1f)) {
                // The singular form is used only for exactly one: pending 1 gives "1 capture", and
                // pending 4 gives "4 captures".
                Text(
                    text = if (pending == 1) "1 capture" else "$pending captures",
                    color = MmmInk,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Déposées, pas encore analysées. Touche pour voir où elles en sont.",
                    color = MmmGrey600,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

@Composable
fun RecentAnalysesCard(
    analyses: List<RecentAnalysis>,
    onClick: (AnalysisReport) -> Unit,
) {
    // The title is singular for zero or one item and plural from two up. For example, a list of 3
    // gets "Dernières analyses".
    SectionCard(
        title = if (analyses.size > 1) "Dernières analyses" else "Dernière analyse",
    ) {
        if (analyses.isEmpty()) {
            EmptyHint("Aucune analyse enregistrée. Lancez votre premier rapport.")
        } else {
            // A 10dp spacer goes only before the second and later rows, so there is no gap above
            // the first row.
            analyses.forEachIndexed { index, analyse ->
                if (index > 0) Spacer(Modifier.height(10.dp))
                AnalysisRow(analyse = analyse, onClick = { onClick(analyse.report) })
            }
        }
    }
}

@Composable
private fun AnalysisRow(analyse: RecentAnalysis, onClick: () -> Unit) {
    val report = analyse.report
    // Prefers the module whose id equals the report's moduleId. If none matches, it falls back to
    // the first module. If the report has no modules at all, module is null and the level line
    // below is left out.
    val module = report.results.modules.firstOrNull { it.id == report.moduleId }
        ?: report.results.modules.firstOrNull()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coil loads imageUri in the background. The grey background stays visible while the image
        // loads or if it cannot be shown.
        AsyncImage(
            model = report.imageUri,
            contentDescription = "Aperçu rapport",
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MmmGrey300),
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A client name that is empty or only whitespace is replaced by the label that
            // moduleLabelFor gives for the report's module id.
            Text(
                text = analyse.clientName.ifBlank { moduleLabelFor(report.moduleId) },
                color = MmmInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = formatCapturedAt(report.capturedAt),
                color = MmmGrey600,
                fontSize = 12.sp,
            )
            if (module != null) {
                // Counts the module's blocks at level MARQUE. A count of 0 adds no suffix, 1 adds
                // " — 1 axe marqué", and 3 adds " — 3 axes marqués" after levelLabel.
                val marques = module.blocks.count { it.level == BlockLevel.MARQUE }
                val summary = when (marques) {
                    0 -> ""
                    1 -> " — 1 axe marqué"
                    else -> " — $marques axes marqués"
                }
                Text(
                    text = module.levelLabel + summary,
                    color = MmmInk,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

@Composable
fun QuickActionsRow(
    onAnalyseClick: () -> Unit,
    onClientsClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // Each of the three buttons has weight 1f, so they split the width equally once the two 12dp
    // gaps are taken out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickActionButton(
            icon = Icons.Rounded.Science,
            label = "Analyser",
            onClick = onAnalyseClick,
            modifier = Modifier.weight(1f),
        )
        QuickActionButton(
            icon = Icons.Rounded.Group,
            label = "Clients",
            onClick = onClientsClick,
            modifier = Modifier.weight(1f),
        )
        QuickActionButton(
            icon = Icons.Rounded.Settings,
            label = "Réglages",
            onClick = onSettingsClick,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun QuickActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card's height is fixed at 96dp. clip sits before clickable so the ripple stays inside
    // the 16dp rounded corners.
    Card(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MmmInk,
            contentColor = Color.White,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // fillMaxSize stretches the column to the card's full 96dp height, which lets
        // Arrangement.Center centre the icon and label vertically.
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = Color.White,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = label,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shared frame for each dashboard section: a full-width white card with a 16dp inner padding. The
 * title sits 12dp above whatever the caller puts in the content slot.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = MmmInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            content()
        }
    }
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text = text,
        color = MmmGrey600,
        fontSize = 13.sp,
    )
}

/**
 * Built once and reused on every recomposition. A DateTimeFormatter is immutable, so sharing this
 * instance is fine. The pattern prints day/month/year with a 24-hour clock.
 */
private val capturedAtFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

/**
 * An Instant has no time zone, so it is converted to the device's current zone before formatting.
 * The same capture can therefore show a different clock time if the device zone changes.
 */
private fun formatCapturedAt(instant: Instant): String =
    capturedAtFormatter.format(instant.atZone(ZoneId.systemDefault()))
