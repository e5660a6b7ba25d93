/*
 * Serializable finding that ties a label and severity (default "watch") to a box on one indexed
 * capture.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteFinding(
    val captureIndex: Int = 0,
    val label: String = "",
    val severity: String = "watch",
    val box: RemoteBox = RemoteBox()
)
