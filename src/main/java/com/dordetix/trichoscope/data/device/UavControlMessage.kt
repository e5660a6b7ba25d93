/*
 * Holds one parsed control-channel datagram; isShutterPress accepts only a one-byte payload equal
 * to SHUTTER_PRESSED, and payloadHex prints its bytes.
 */
package com.dordetix.trichoscope.data.device

/** Message reçu sur le canal de contrôle. */
class UavControlMessage(
    val sequence: Int,
    val type: Int,
    val payload: ByteArray,
) {
    fun isShutterPress(): Boolean {
        return payload.size == 1 && (payload[0].toInt() and 0xFF) == UavProtocol.SHUTTER_PRESSED
    }

    fun payloadHex(): String =
        payload.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }
}
