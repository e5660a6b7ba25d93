/*
 * Builds a report card for hair thickness measured on the occipital zone. HairThicknessCard gets
 * one median value in micrometres from HairThickness.occipitalMedianUm, and if it is null shows
 * only an explanatory sentence. Otherwise that median goes to a category label, to Regle (a ruler)
 * and to Comparaison (proportional stroke comparisons). Regle maps micrometres to pixels linearly
 * from 0 to HairThickness.SCALE_MAX_UM and draws category bands, the miniaturisation dash, ticks
 * and a marker. Comparaison sets the median beside two fixed reference values, each drawn as a
 * line whose stroke width grows with its micrometre value.
 */
package com.dordetix.trichoscope.ui.screen.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordetix.trichoscope.domain.model.HairThickness
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.ui.theme.MmmError
import com.dordetix.trichoscope.ui.theme.MmmGrey100
import com.dordetix.trichoscope.ui.theme.MmmGrey300
import com.dordetix.trichoscope.ui.theme.MmmGrey600

/**
 * Épaisseur du cheveu, lue sur l'occipital : l'étiquette, la valeur médiane,
 * sa place sur une règle graduée et une comparaison à des repères nommés.
 */
@Composable
fun HairThicknessCard(measurements: Measurements, modifier: Modifier = Modifier) {
    // A null median means no measurable occipital close-up exists. It is the only case that skips
    // the label, ruler and comparison.
    val median = HairThickness.occipitalMedianUm(measurements)

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Épaisseur du cheveu", style = MaterialTheme.typography.titleMedium)

            if (median == null) {
                Text(
                    "Non déterminée : elle se lit sur l'occipital, la zone témoin, et il n'en a pas de gros plan mesurable dans cette séance.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The category name comes from HairThickness.of applied to the same median
                    // that the ruler and comparison receive, so all three agree.
                    Text(
                        HairThickness.of(median).label,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // "%.0f" rounds to a whole number using the default locale, so 62.6 shows as
                    // "63 µm".
                    Text(
                        "%.0f µm, mesuré sur l'occipital".format(median),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }

                Regle(median)

                Comparaison(median)

                Text(
                    "Échelle des soins capillaires : fin sous 60 µm, épais au-delà de 80. " +
                        "Sous 30 µm, une tige est miniaturisée — c'est ce que la comparaison " +
                        "avec l'apex ou le vertex vient chercher.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Règle de 0 à 120 µm découpée en bandes par catégorie, avec un repère sur la médiane.
 */
@Composable
private fun Regle(median: Float) {
    val measurer = rememberTextMeasurer()
    val onSurface = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = TextStyle(color = muted, fontSize = 10.sp)
    val valueStyle = TextStyle(color = onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)

    Canvas(Modifier.fillMaxWidth().height(78.dp)) {
        val pxMax = size.width
        val maxUm = HairThickness.SCALE_MAX_UM
        // The mapping is linear and clamped. For example, with a 600 px canvas and a scale maximum
        // of 120, 30 µm lands at 150 px. Any median above the maximum is pinned to the right edge,
        // and anything below 0 is pinned to the left.
        fun x(um: Float) = pxMax * (um.coerceIn(0f, maxUm) / maxUm)

        // The bar starts 22 dp down to leave room above it for the band names and for the marker
        // triangle, which reaches 13 dp above the bar.
        val top = 22.dp.toPx()
        val thickness = 18.dp.toPx()

        // Bandes : miniaturisé → épais.
        val bands = listOf(
            Triple(0f, HairThickness.MINIATURISED_UM, MmmError.copy(alpha = 0.18f)) to "duvet",
            Triple(
                HairThickness.MINIATURISED_UM,
                HairThickness.FINE_MAX_UM,
                MmmGrey100,
            ) to "fin",
            Triple(
                HairThickness.FINE_MAX_UM,
                HairThickness.MEDIUM_MAX_UM,
                MmmGrey300,
            ) to "moyen",
            Triple(
                HairThickness.MEDIUM_MAX_UM,
                maxUm,
                MmmGrey600.copy(alpha = 0.55f),
            ) to "épais",
        )
        // Each band is x(to) - x(from) wide, so the bands tile the bar without gaps or overlap
        // only while the thresholds ascend. Each name is centred horizontally over its band, just
        // above the bar.
        bands.forEach { (band, name) ->
            val (from, to, color) = band
            drawRect(color, topLeft = Offset(x(from), top), size = Size(x(to) - x(from), thickness))
            val layout = measurer.measure(name, labelStyle)
            drawText(
                layout,
                topLeft = Offset(
                    (x(from) + x(to)) / 2 - layout.size.width / 2f,
                    top - layout.size.height - 2.dp.toPx(),
                ),
            )
        }

        // Seuil du duvet, en pointillé.
        drawLine(
            color = MmmError,
            start = Offset(x(HairThickness.MINIATURISED_UM), top - 2.dp.toPx()),
            end = Offset(x(HairThickness.MINIATURISED_UM), top + thickness + 2.dp.toPx()),
            strokeWidth = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
        )

        // Graduations sous la règle.
        listOf(
            0f,
            HairThickness.MINIATURISED_UM,
            HairThickness.FINE_MAX_UM,
            HairThickness.MEDIUM_MAX_UM,
            maxUm,
        ).forEach { um ->
            val gx = x(um)
            // Each tick runs 4 dp below the bar. Its label starts 5 dp below the bar so it clears
            // the tick.
            drawLine(
                muted,
                Offset(gx, top + thickness),
                Offset(gx, top + thickness + 4.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
            // Tick labels are truncated to integers, so a threshold with a fractional part prints
            // without it.
            val layout = measurer.measure(um.toInt().toString(), labelStyle)
            // Without the clamp, the label for 0 would start at a negative x and the label for the
            // maximum would run past the right edge, because both are centred on an end of the
            // bar.
            drawText(
                layout,
                topLeft = Offset(
                    (gx - layout.size.width / 2f).coerceIn(0f, size.width - layout.size.width),
                    top + thickness + 5.dp.toPx(),
                ),
            )
        }

        // Le repère de ce profil.
        val mx = x(median)
        // The marker runs from 4 dp above the bar down to its bottom edge, so it crosses the band
        // at the median position.
        drawLine(
            onSurface,
            start = Offset(mx, top - 4.dp.toPx()),
            end = Offset(mx, top + thickness),
            strokeWidth = 2.5.dp.toPx(),
        )
        // The triangle's tip touches the top of the marker line, and its 12 dp wide base sits 13
        // dp above the bar, pointing down at the value.
        val tri = Path().apply {
            moveTo(mx, top - 4.dp.toPx())
            lineTo(mx - 6.dp.toPx(), top - 13.dp.toPx())
            lineTo(mx + 6.dp.toPx(), top - 13.dp.toPx())
            close()
        }
        drawPath(tri, onSurface)

        // The value text sits at the very bottom of the 78 dp canvas, below the tick labels. It is
        // clamped horizontally the same way as the tick labels.
        val value = measurer.measure("%.0f µm".format(median), valueStyle)
        drawText(
            value,
            topLeft = Offset(
                (mx - value.size.width / 2f).coerceIn(0f, size.width - value.size.width),
                size.height - value.size.height,
            ),
        )
    }
}

/**
 * Repères nommés (cheveu fin, cheveu moyen) à côté de la valeur mesurée, chacun
 * tracé en trait d'épaisseur proportionnelle.
 */
@Composable
private fun Comparaison(median: Float) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The reference values 50 and 70 are fixed here rather than read from HairThickness. The
        // measured median comes last and uses the stronger colour.
        listOf(
            Triple("Cheveu fin", 50f, muted),
            Triple("Cheveu moyen", 70f, muted),
            Triple("Celui-ci", median, onSurface),
        ).forEach { (name, um, color) ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 128 dp width lines up the start of every stroke regardless of label
                // length.
                Text(
                    "$name · %.0f µm".format(um),
                    color = color,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(128.dp),
                )
                // weight(1f) gives the stroke all of the row width left after the label.
                Canvas(Modifier.weight(1f).height(20.dp)) {
                    // Épaisseur du trait : 0,155 dp par µm.
                    val strokePx = (um * 0.155f).dp.toPx()
                    // The line is inset 4 dp at each end. With round caps, each end also extends
                    // by half the stroke width beyond its endpoint.
                    drawLine(
                        color,
                        start = Offset(4.dp.toPx(), size.height / 2),
                        end = Offset(size.width - 4.dp.toPx(), size.height / 2),
                        strokeWidth = strokePx,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}
