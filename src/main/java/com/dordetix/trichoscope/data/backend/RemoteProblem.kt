/*
 * Serializable problem: absent fields decode to an empty title and a null severity.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteProblem(
    val title: String = "",
    val severity: String? = null,
)
