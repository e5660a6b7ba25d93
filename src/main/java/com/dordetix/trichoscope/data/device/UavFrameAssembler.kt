/*
 * Reassembles fragmented UDP video datagrams into complete JPEG frames. Each datagram goes through
 * offer: UavProtocol.parseHeader validates it, and its payload is stored by fragment index under
 * the header's frameKey. Once received reaches fragmentCount, assemble prepends the
 * JpegHeaderBuilder prelude, copies frameSize bytes and appends EOI. offer and reset share the
 * pending map and the four counters, and reset clears both.
 */
package com.dordetix.trichoscope.data.device

/**
 * Recompose des paquets UDP Trichoscope en images JPEG.
 *
 * La borne fixe le nombre d'images conservées pendant leur reconstruction ;
 * au-delà, la moins récemment utilisée est jetée.
 */
class UavFrameAssembler(private val maxPendingFrames: Int = 4) {

    /**
     * Access order makes getOrPut refresh an entry, so with the default bound of 4 a fifth key
     * evicts the least recently touched frame, counted as incomplete unless already emitted.
     */
    private val pending = object : LinkedHashMap<Long, PendingFrame>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, PendingFrame>): Boolean {
            val trop = size > maxPendingFrames
            if (trop && !eldest.value.emitted) incompleteFrames++
            return trop
        }
    }

    var receivedPackets = 0L
        private set
    var discardedPackets = 0L
        private set
    var incompleteFrames = 0L
        private set
    var retransmitted = 0L
        private set

    fun offer(datagram: ByteArray, length: Int): JpegFrame? {
        receivedPackets++
        val header = UavProtocol.parseHeader(datagram, length)
        if (header == null) {
            discardedPackets++
            return null
        }

        val frame = pending.getOrPut(header.frameKey) { PendingFrame(header) }
        // Emitted frames stay in the map, so duplicates arriving after assembly are counted and
        // ignored instead of restarting the frame.
        if (frame.emitted || frame.fragments[header.fragmentIndex] != null) {
            retransmitted++
            return null
        }

        // Everything after the 56-byte header is payload: a 1400-byte datagram carries 1344 bytes.
        val payloadLength = length - UavProtocol.HEADER_SIZE
        if (payloadLength <= 0) {
            discardedPackets++
            return null
        }

        frame.fragments[header.fragmentIndex] =
            datagram.copyOfRange(UavProtocol.HEADER_SIZE, UavProtocol.HEADER_SIZE + payloadLength)
        frame.received += 1
        if (frame.received < header.fragmentCount) return null

        frame.emitted = true
        return assemble(frame)
    }

    fun reset() {
        pending.clear()
        receivedPackets = 0
        discardedPackets = 0
        retransmitted = 0
        incompleteFrames = 0
    }

    private fun assemble(frame: PendingFrame): JpegFrame? {
        val header = frame.header
        // The return inside the lambda leaves assemble with null on an empty slot.
        val total = frame.fragments.sumOf { fragment -> fragment?.size ?: return null }
        if (total < header.frameSize) {
            discardedPackets++
            return null
        }

        val prelude = JpegHeaderBuilder.headerFor(header.width, header.height, header.quality)
        val jpeg = ByteArray(prelude.size + header.frameSize + JpegHeaderBuilder.EOI.size)
        prelude.copyInto(jpeg)
        var offset = prelude.size
        var remaining = header.frameSize
        // Fragments are copied in index order and the last one is truncated: frameSize 3000 over
        // three 1344-byte fragments copies 1344, 1344, then 312.
        for (fragment in frame.fragments) {
            if (remaining == 0) break
            val source = fragment!!
            val length = minOf(remaining, source.size)
            source.copyInto(jpeg, offset, 0, length)
            offset += length
            remaining -= length
        }
        JpegHeaderBuilder.EOI.copyInto(jpeg, offset)

        return JpegFrame(header.width, header.height, header.quality, jpeg)
    }

    private class PendingFrame(val header: UavPacketHeader) {
        val fragments = arrayOfNulls<ByteArray>(header.fragmentCount)
        var received = 0
        var emitted = false
    }
}
