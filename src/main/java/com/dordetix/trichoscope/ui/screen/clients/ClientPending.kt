package com.dordetix.trichoscope.ui.screen.clients

/**
 * Prises d'un client encore en file locale : `sessions` et `shots` dénombrent ce qui
 * attend en file, `failed` signale qu'au moins une prise est en échec.
 * Consommé par la fiche d'un client.
 */
data class ClientPending(
    val sessions: Int,
    val shots: Int,
    val failed: Boolean,
)
