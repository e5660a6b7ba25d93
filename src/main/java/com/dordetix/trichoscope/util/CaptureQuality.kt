package com.dordetix.trichoscope.util

/**
 * measure checks darkness before blur, so a frame that is both dark and blurry reports TOO_DARK.
 */
enum class CaptureQuality {
    /** Trame exploitable : net + assez lumineux. */
    GOOD,
    /** Image trop sombre : la sonde ne voit rien de fiable. */
    TOO_DARK,
    /** Image floue : repasser la sonde en blanc ou tourner la molette. */
    BLURRY,
}
