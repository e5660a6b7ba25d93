package com.dordetix.trichoscope.data.settings

import com.dordetix.trichoscope.data.device.UavProtocol

/**
 * These defaults also fill the repository's state until the first stored values are read.
 */
data class AppSettings(
    val practitioner: String = "",
    val deviceHost: String = UavProtocol.DEFAULT_HOST,
    /** Préfixe des SSID Wi-Fi de la sonde. */
    val probeSsidPrefix: String = DEFAULT_PROBE_SSID_PREFIX,
    /** Mot de passe Wi-Fi de la sonde. */
    val probePassword: String = DEFAULT_PROBE_PASSWORD,
    /** URL du backend Trichoscope. */
    val backendUrl: String = DEFAULT_BACKEND_URL,
    /** Jeton d'appareil ; vide tant que l'app n'est pas enrôlée. */
    val deviceToken: String = "",
    /** Identité de l'institut affichée dans les réglages. */
    val institutName: String = "",
    val institutNote: String = "",
    val title: String = "",
) {
    /**
     * A token of only whitespace counts as not enrolled.
     */
    val isEnrolled: Boolean get() = deviceToken.isNotBlank()

    companion object {
        const val DEFAULT_PROBE_SSID_PREFIX = "HTBW"
        const val DEFAULT_PROBE_PASSWORD = "12345678"
        const val DEFAULT_BACKEND_URL = "https://backend.example/"
    }
}
