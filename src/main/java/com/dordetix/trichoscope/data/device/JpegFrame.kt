/*
 * Bundles a frame's width, height, quality value and raw bytes.
 */
package com.dordetix.trichoscope.data.device

class JpegFrame(val width: Int, val height: Int, val quality: Int, val bytes: ByteArray)
