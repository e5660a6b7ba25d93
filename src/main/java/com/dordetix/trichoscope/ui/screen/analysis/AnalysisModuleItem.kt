package com.dordetix.trichoscope.ui.screen.analysis

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.FilterVintage
import androidx.compose.material.icons.rounded.Healing
import androidx.compose.material.icons.rounded.Opacity
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Modules d'analyse disponibles. [id] est l'identifiant stable du module ; [labelFr] s'affiche
 * dans le sélecteur et les en-têtes.
 */
enum class AnalysisModuleItem(val id: String, val labelFr: String, val icon: ImageVector) {
    /**
     * moduleLabelFor matches these id strings exactly, and the first match wins. Keep them unique
     * and unchanged: a renamed id makes the lookup fall back to showing the raw id.
     */
    SCALP_GLOBAL("scalp_global", "Bilan global", Icons.Rounded.Science),
    SCALP_CONDITION("scalp_condition", "État du cuir chevelu", Icons.Rounded.Spa),
    FOLLICLE("follicle", "Follicule pileux", Icons.Rounded.FilterVintage),
    SEBACEOUS("sebaceous", "Glandes sébacées", Icons.Rounded.Opacity),
    HAIR_SHAFT("hair_shaft", "Tige capillaire", Icons.Rounded.Autorenew),
    SCALP_ALLERGY("scalp_allergy", "Allergie cuir chevelu", Icons.Rounded.Healing),
    ;

    companion object {
        /** Module par défaut. */
        val DEFAULT: AnalysisModuleItem = SCALP_GLOBAL
    }
}

/** Libellé lisible (français) d'un module donné son identifiant stable ; à défaut, l'identifiant lui-même. */
fun moduleLabelFor(moduleId: String): String =
    AnalysisModuleItem.entries.firstOrNull { it.id == moduleId }?.labelFr ?: moduleId
