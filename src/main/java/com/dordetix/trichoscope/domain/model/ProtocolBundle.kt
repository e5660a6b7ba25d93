/*
 * Three optional strings that each default to null, so ProtocolBundle() with no arguments is
 * valid.
 */
package com.dordetix.trichoscope.domain.model

data class ProtocolBundle(
    val title: String? = null,
    val whyHeading: String? = null,
    val whyText: String? = null,
)
