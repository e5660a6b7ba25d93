/*
 * Possible device connection states; only Streaming carries frame dimensions, and Error pairs a
 * reason with an optional cause.
 */
package com.dordetix.trichoscope.data.device

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data class Streaming(val width: Int, val height: Int) : ConnectionState
    data class Error(val reason: Reason, val cause: Throwable? = null) : ConnectionState {
        enum class Reason { NoResponse, PortUnavailable, Network }
    }
}
