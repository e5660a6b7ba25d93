package com.dordetix.trichoscope.data.device

/** Entête commun à tous les fragments UDP. */
data class UavPacketHeader(
    val packetLength: Int,
    val streamId: Int,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val frameSize: Int,
    val width: Int,
    val height: Int,
    val quality: Int,
) {
    /** Clé regroupant les fragments d'une même image. */
    val frameKey: Long
        get() = (frameSize.toLong() shl 32) or
            (fragmentCount.toLong() shl 16) or
            (streamId.toLong() and 0xFFFF)

    /** Rejette les entêtes aux valeurs manifestement invalides. */
    fun isPlausible(): Boolean {
        // These bounds cap the fragment array at 4096 slots and the JPEG buffer at 8 MiB plus
        // header and EOI.
        return fragmentCount in 1..4096 &&
            fragmentIndex in 0 until fragmentCount &&
            frameSize in 1..8 * 1024 * 1024 &&
            width in 1..8192 &&
            height in 1..8192 &&
            quality in 1..100
    }
}
