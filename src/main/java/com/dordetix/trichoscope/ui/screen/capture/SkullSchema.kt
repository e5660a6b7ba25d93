/*
 * Draws a top-down head diagram that marks where the current scalp zone sits and how far the
 * session path has progressed. schemaPoint turns a zone into a position given as fractions of the
 * canvas, or null when the zone has no place on the skull. SkullSchema scales those fractions by
 * the canvas size. It draws the outline, ears, midline and side letters first, then the path
 * markers, and the active zone last so it sits on top. An infinite transition moves pulse back and
 * forth between 0 and 1 every 1100 ms to animate the active halo.
 */
package com.dordetix.trichoscope.ui.screen.capture

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordetix.trichoscope.domain.model.ScalpZone

/** Coordonnees NORMALISEES de chaque zone, en vue de dessus. */
fun schemaPoint(zone: ScalpZone): Offset? = when (zone) {
    // x is a fraction of the width and y a fraction of the height, e.g. on a 200x300 canvas
    // FRONTAL lands at (100, 60).
    ScalpZone.FRONTAL -> Offset(0.50f, 0.20f)
    ScalpZone.TEMPORAL_RIGHT -> Offset(0.78f, 0.36f)
    ScalpZone.TEMPORAL_LEFT -> Offset(0.22f, 0.36f)
    ScalpZone.APEX -> Offset(0.50f, 0.50f)
    ScalpZone.VERTEX -> Offset(0.50f, 0.66f)
    ScalpZone.OCCIPITAL -> Offset(0.50f, 0.88f)
    // Null means no spot on the skull. The path loop skips these zones, and as the active zone
    // they get the central dashed ring.
    ScalpZone.LESION, ScalpZone.OTHER -> null
}

/**
 * SILHOUETTE du crane en vue de dessus avec la zone active.
 */
@Composable
fun SkullSchema(
    zone: ScalpZone,
    modifier: Modifier = Modifier,
    /** Parcours complet, pour visualiser ou en est la seance. */
    path: List<ScalpZone> = emptyList(),
    done: Set<ScalpZone> = emptySet(),
    /** Couleur de la zone active. */
    accent: Color = Color(0xFFD32F2F),
) {
    val measurer = rememberTextMeasurer()
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = TextStyle(color = labelColor, fontSize = 9.sp)

    // Pulsation de la zone active.
    val pulse by rememberInfiniteTransition(label = "zone").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(1100),
            RepeatMode.Reverse,
        ),
        label = "halo",
    )

    // pulse is read inside this draw block, so every animation frame redraws the canvas.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val ink = labelColor
        // Converted from dp so the outlines keep the same thickness on every screen density.
        val stroke = Stroke(width = 1.5f.dp.toPx())
        val dashed = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f)

        // -- Le crane vu du dessus : un ovoide long --
        val left = w * 0.09f
        // The oval runs from 9% to 91% of the width and from 7% to 93% of the height.
        val top = h * 0.07f
        // The horizontal inset matches the 0.09 ear width, so the ears sit between the canvas edge
        // and the skull.
        drawOval(
            color = ink,
            topLeft = Offset(left, top),
            size = Size(w - 2 * left, h * 0.86f),
            style = stroke,
        )
        // Le nez / front (triangle au-dessus)
        val nose = Path().apply {
            // The base sits at 7.5% of the height, just below the oval top at 7%, so the triangle
            // joins the outline. The apex touches the canvas top.
            moveTo(w * 0.44f, h * 0.075f)
            lineTo(w * 0.56f, h * 0.075f)
            lineTo(w * 0.50f, 0f)
            close()
        }
        drawPath(nose, ink)

        // -- Oreilles --
        drawOval(
            color = ink,
            topLeft = Offset(0f, h * 0.42f),
            size = Size(w * 0.09f, h * 0.16f),
            style = stroke,
        )
        // Mirror of the left ear: it starts at w minus 9%, so it ends on the right edge.
        drawOval(
            color = ink,
            topLeft = Offset(w - w * 0.09f, h * 0.42f),
            size = Size(w * 0.09f, h * 0.16f),
            style = stroke,
        )

        // -- Ligne mediane (reperage droite / gauche) --
        drawLine(
            color = ink.copy(alpha = 0.45f),
            start = Offset(w * 0.50f, h * 0.09f),
            end = Offset(w * 0.50f, h * 0.91f),
            strokeWidth = 1.dp.toPx(),
            pathEffect = dashed,
        )

        // -- Reperes G/D --
        listOf("G" to 0.045f, "D" to 0.955f).forEach { (letter, rx) ->
            val measured = measurer.measure(letter, labelStyle)
            // Subtracting half the measured width centres each letter on its x fraction.
            drawText(measured, topLeft = Offset(w * rx - measured.size.width / 2f, h * 0.60f))
        }

        // -- Parcours --
        path.filter { it != zone }.forEach { past ->
            val p = schemaPoint(past) ?: return@forEach
            val pos = Offset(p.x * w, p.y * h)
            // A filled dot means the zone is done, and an outlined ring means it is still to come.
            if (past in done) {
                drawCircle(ink.copy(alpha = 0.7f), 3f.dp.toPx(), pos)
            } else {
                drawCircle(ink.copy(alpha = 0.55f), 3f.dp.toPx(), pos, style = stroke)
            }
        }

        // -- Zone active --
        val active = schemaPoint(zone)
        if (active != null) {
            val c = Offset(active.x * w, active.y * h)
            // As pulse goes from 0 to 1, alpha rises from 0.18 to 0.35 and the radius from 9 to 14
            // dp.
            drawCircle(
                accent.copy(alpha = 0.18f + 0.17f * pulse),
                radius = (9f + 5f * pulse).dp.toPx(),
                center = c,
            )
            // The solid core is drawn after the halo so it stays fully visible.
            drawCircle(accent, 5.dp.toPx(), c)
        } else {
            // Pas de position sur le crane (lesion / autre) : indication
            // centrale discrete.
            drawCircle(
                accent,
                6.dp.toPx(),
                Offset(w * 0.5f, h * 0.5f),
                style = Stroke(width = 1.5f.dp.toPx(), pathEffect = dashed),
            )
        }
    }
}
