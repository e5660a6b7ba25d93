package com.dordetix.trichoscope.data.backend

import java.util.UUID

/**
 * Identifiant d'analyse d'une séance : le même couple séance + module donne toujours le même
 * identifiant, si bien qu'un dépôt repris après une coupure est reconnu par le backend.
 */
object AnalysisIdentity {
    fun forSession(sessionId: String, moduleId: String): String =
        UUID.nameUUIDFromBytes("$sessionId/$moduleId".toByteArray(Charsets.UTF_8)).toString()
}
