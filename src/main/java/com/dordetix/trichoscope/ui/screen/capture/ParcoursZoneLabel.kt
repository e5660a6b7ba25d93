package com.dordetix.trichoscope.ui.screen.capture

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dordetix.trichoscope.domain.model.ScalpZone

/**
 * Libellé d'une zone du parcours, sur une seule ligne :
 *  - zone suivie : nom simple ; zone **Lésion** : préfixée de « + » ;
 *  - rôle de la zone pour le profil, s'il en a un ;
 *  - « · 1/2 » si la zone a une prise mais n'est pas encore terminée.
 */
@Composable
fun ParcoursZoneLabel(zone: ScalpZone, state: CaptureUiState) {
    val label = buildString {
        // un préfixe « + » signale la zone Lésion
        append(if (zone == ScalpZone.LESION) "+ ${zone.label}" else zone.label)
        GuidedPath.role(zone, state.profile).label?.let { append(" · $it") }
        if (zone in state.shotZones && zone !in state.doneZones) append(" · 1/2")
    }
    // Text beyond one line is clipped, so on a long label the role and « · 1/2 » suffix are the
    // first parts to disappear.
    Text(label, maxLines = 1)
}
