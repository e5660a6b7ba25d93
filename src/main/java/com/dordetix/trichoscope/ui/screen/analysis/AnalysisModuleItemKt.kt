@file:JvmName("AnalysisModuleItemKt")

package com.dordetix.trichoscope.ui.screen.analysis

/** Libellé lisible (français) d'un module donné son identifiant stable ; à défaut, l'identifiant lui-même. */
fun moduleLabelFor(moduleId: String): String =
    AnalysisModuleItem.entries.firstOrNull { it.id == moduleId }?.labelFr ?: moduleId
