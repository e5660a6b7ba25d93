package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Протокол, пришедший с бэкенда.
 */
@Serializable
data class RemoteProtocol(
    val code: String = "",
    val mainProblem: RemoteProblem? = null,
    val secondaryProblem: RemoteProblem? = null,
    val radarIndicators: List<RemoteIndicator>? = null,
    val protocolSteps: List<RemoteStep>? = null,
    val complementaryProducts: List<RemoteStep>? = null,
    val bundle: RemoteBundle? = null,
)
