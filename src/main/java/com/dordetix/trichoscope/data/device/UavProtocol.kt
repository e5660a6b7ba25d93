/*
 * Encodes and decodes the little-endian UDP formats of the probe link: video fragments with a
 * 56-byte header, control messages with a 12-byte header, and outgoing commands. parseHeader
 * serves UavFrameAssembler, parseControlMessage builds UavControlMessage, and buildCommand frames
 * payloads of up to eight bytes. Every multi-byte field passes through the private u16/u32 readers
 * and the putU16/putU32 writers, least significant byte first.
 */
package com.dordetix.trichoscope.data.device

/**
 * Protocole vidéo UDP : le serveur écoute 8800 et fragmente les images JPEG
 * en plusieurs paquets.
 */
object UavProtocol {
    private const val OFF_MAGIC = 0
    private const val OFF_PACKET_LENGTH = 2
    const val DEFAULT_HOST = "192.168.166.1"
    const val DEFAULT_PORT = 8800
    const val MAX_DATAGRAM_SIZE = 2048
    const val HEADER_SIZE = 56
    const val MAGIC = 0x0193

    private const val OFF_STREAM_ID = 8
    private const val OFF_FRAGMENT_INDEX = 32
    private const val OFF_FRAGMENT_COUNT = 36
    private const val OFF_FRAME_SIZE = 40
    private const val OFF_WIDTH = 44
    private const val OFF_HEIGHT = 46
    private const val OFF_QUALITY = 48

    /** Déclenche le flux vidéo JPEG. */
    val START_STREAM = byteArrayOf(0xEF.toByte(), 0x00, 0x04, 0x00)

    /** En-tête des commandes et octets d'état du déclencheur. */
    const val COMMAND_HEADER = 0x04EF
    const val SHUTTER_PRESSED = 0xA1
    const val SHUTTER_RELEASED = 0xA2

    const val COMMAND_HEADER_SIZE = 12
    const val COMMAND_MAX_PAYLOAD = 8

    const val CONTROL_MAGIC = 0x0493
    const val CONTROL_HEADER_SIZE = 12

    /** Construit une commande UDP. */
    fun buildCommand(sequence: Int, payload: ByteArray): ByteArray {
        require(payload.size <= COMMAND_MAX_PAYLOAD) {
            "charge utile de ${payload.size} octets, le maximum est $COMMAND_MAX_PAYLOAD"
        }
        // The length field holds the whole packet size and bytes 10–11 stay zero: a 2-byte payload
        // gives a 14-byte packet with bytes 2–3 set to 0x0E 0x00.
        val packet = ByteArray(COMMAND_HEADER_SIZE + payload.size)
        packet.putU16(0, COMMAND_HEADER)
        packet.putU16(2, packet.size)
        packet.putU32(4, sequence)
        packet.putU16(8, payload.size)
        payload.copyInto(packet, COMMAND_HEADER_SIZE)
        return packet
    }

    /** Retourne null si le datagramme ne provient pas du canal de contrôle. */
    fun parseControlMessage(data: ByteArray, length: Int): UavControlMessage? {
        if (length < CONTROL_HEADER_SIZE) return null
        if (data.u16(0) != CONTROL_MAGIC) return null
        // A declared length outside 12..length falls back to the received length, so copyOfRange
        // never reads past the datagram: declared 20 with length 16 uses 16.
        val packetLength = data.u16(2).takeIf { it in CONTROL_HEADER_SIZE..length } ?: length
        return UavControlMessage(
            sequence = data.u32(4),
            type = data.u16(10),
            payload = data.copyOfRange(CONTROL_HEADER_SIZE, packetLength),
        )
    }

    /** Retourne null si le datagramme ne porte pas l'en-tête ou comporte des valeurs manifestement invalides. */
    fun parseHeader(data: ByteArray, length: Int): UavPacketHeader? {
        // Fields reach byte 48, so this size check guards every read below.
        if (length < HEADER_SIZE) return null
        if (data.u16(OFF_MAGIC) != MAGIC) return null

        val header = UavPacketHeader(
            packetLength = data.u16(OFF_PACKET_LENGTH),
            streamId = data.u32(OFF_STREAM_ID),
            fragmentIndex = data.u32(OFF_FRAGMENT_INDEX),
            fragmentCount = data.u32(OFF_FRAGMENT_COUNT),
            frameSize = data.u32(OFF_FRAME_SIZE),
            width = data.u16(OFF_WIDTH),
            height = data.u16(OFF_HEIGHT),
            quality = data[OFF_QUALITY].toInt() and 0xFF,
        )
        // Out-of-range counts are rejected here, before UavFrameAssembler sizes a fragment array
        // from fragmentCount.
        return header.takeIf { it.isPlausible() }
    }

    /**
     * Bytes 0x34 0x12 read as 0x1234.
     */
    private fun ByteArray.u16(at: Int): Int {
        return (this[at].toInt() and 0xFF) or
            ((this[at + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * The result is a signed Int, so values from 0x80000000 upward come out negative; the ranges
     * in isPlausible reject those for counts and sizes.
     */
    private fun ByteArray.u32(at: Int): Int {
        return (this[at].toInt() and 0xFF) or
            ((this[at + 1].toInt() and 0xFF) shl 8) or
            ((this[at + 2].toInt() and 0xFF) shl 16) or
            ((this[at + 3].toInt() and 0xFF) shl 24)
    }

    private fun ByteArray.putU16(at: Int, value: Int) {
        this[at] = (value and 0xFF).toByte()
        this[at + 1] = ((value shr 8) and 0xFF).toByte()
    }

    private fun ByteArray.putU32(at: Int, value: Int) {
        // ushr keeps the sign bit from spreading into the high half.
        putU16(at, value and 0xFFFF)
        putU16(at + 2, (value ushr 16) and 0xFFFF)
    }
}
