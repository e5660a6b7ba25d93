package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Corps d'erreur renvoyé par le backend : le champ `error` porte le code
 * d'erreur.
 */
@Serializable
data class BackendError(val error: String = "")
