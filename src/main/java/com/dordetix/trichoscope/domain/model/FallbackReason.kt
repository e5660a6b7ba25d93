package com.dordetix.trichoscope.domain.model

/**
 * Cause d'un repli.
 */
enum class FallbackReason {
    /** Echec reseau. */
    NETWORK,

    /** Reponse recue mais inexploitable. */
    RESPONSE,
}
