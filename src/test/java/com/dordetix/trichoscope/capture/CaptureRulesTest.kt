/*
 * Checks the rules under the live capture without the screens. These are CaptureQualityChecker's
 * verdicts on synthetic bitmaps, UavFrameAssembler rebuilding a JPEG from out-of-order datagrams,
 * and the frame stream releasing its UDP port when the probe host cannot be resolved. Bitmaps and
 * datagrams are built in memory by frame and fragment. Only the last test goes through the app's
 * singletons and settings.
 */
package com.dordetix.trichoscope.capture

import android.graphics.Bitmap
import android.graphics.Color
import com.dordetix.trichoscope.data.device.JpegHeaderBuilder
import com.dordetix.trichoscope.data.device.TrichoscopeDevice
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.data.device.UavFrameAssembler
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.until
import com.dordetix.trichoscope.util.CaptureQuality
import com.dordetix.trichoscope.util.CaptureQualityChecker
import com.dordetix.trichoscope.util.FocusHint
import java.net.DatagramSocket
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the live frame, the quality gate and the probe's socket. */
@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    /**
     * Builds a square bitmap whose colour depends only on the column, it % size, so every pattern
     * is made of vertical stripes.
     */
    private fun frame(size: Int = 40, color: (Int) -> Int) =
        Bitmap.createBitmap(IntArray(size * size) { color(it % size) }, size, size, Bitmap.Config.ARGB_8888)

    @Test
    fun qualityGateNamesDarknessBeforeBlurAndPassesSharpEdges() {
        val checker = CaptureQualityChecker()
        // x / 4 % 2 alternates every 4 columns, 0 to 3 white and 4 to 7 black, so a 40 px frame
        // holds 10 sharp-edged stripes.
        val stripes = checker.measure(frame { x -> if (x / 4 % 2 == 0) Color.WHITE else Color.BLACK })
        assertEquals(CaptureQuality.GOOD to FocusHint.SHARP, stripes.verdict to stripes.focus)
        // A flat grey frame has no edges and is reported BLURRY.
        assertEquals(CaptureQuality.BLURRY, checker.check(frame { Color.GRAY }))
        // The same stripes in dark grey on black still have edges, yet darkness is what both the
        // verdict and the focus hint name.
        val dark = checker.measure(frame { x -> if (x / 4 % 2 == 0) Color.rgb(40, 40, 40) else Color.BLACK })
        assertEquals(CaptureQuality.TOO_DARK to FocusHint.TOO_DARK, dark.verdict to dark.focus)
        // Too small to judge: never flagged.
        assertEquals(CaptureQuality.GOOD, checker.check(frame(2) { Color.BLACK }))
    }

    /**
     * Builds one datagram: a 56-byte header, then the payload. put writes each value least
     * significant byte first, over the given byte count.
     */
    private fun fragment(stream: Int, index: Int, count: Int, frameSize: Int, payload: ByteArray) =
        ByteArray(56 + payload.size).also { d ->
            fun put(at: Int, value: Int, bytes: Int) = repeat(bytes) { d[at + it] = (value ushr 8 * it).toByte() }
            // The length written at offset 2 counts the whole datagram, header included. The
            // values at 44, 46 and 48 are the same three passed to headerFor in the assertion
            // below.
            put(0, 0x0193, 2); put(2, d.size, 2); put(8, stream, 4); put(32, index, 4); put(36, count, 4)
            put(40, frameSize, 4); put(44, 640, 2); put(46, 480, 2); d[48] = 75
            payload.copyInto(d, 56)
        }

    @Test
    fun fragmentsAssembleInAnyOrderAndARetransmissionIsNotShownTwice() {
        val scan = ByteArray(3000) { (it * 7).toByte() }
        // 3000 bytes chunked by 1400 give parts of 1400, 1400 and 200 bytes.
        val parts = scan.toList().chunked(1400)
        // Reversing the list sends the last fragment first.
        val datagrams = parts.indices.map { fragment(1, it, parts.size, scan.size, parts[it].toByteArray()) }.reversed()
        val assembler = UavFrameAssembler()
        val frames = datagrams.map { assembler.offer(it, it.size) }
        // Nothing comes back until all three fragments are in; the third offer yields the frame.
        assertNull(frames[0] ?: frames[1])
        // The frame is the header built from the datagram's values, the scan bytes in index order,
        // then the end marker.
        assertArrayEquals(JpegHeaderBuilder.headerFor(640, 480, 75) + scan + JpegHeaderBuilder.EOI, frames[2]!!.bytes)
        // datagrams[0] is a fragment already used, and offered again after the frame was produced
        // it gives nothing.
        assertNull(assembler.offer(datagrams[0], datagrams[0].size))
    }

    @Test
    fun aProbeAddressThatCannotBeResolvedLetsGoOfThePort() {
        val settings = singleton<SettingsRepository>()
        val before = settings.settings.value.deviceHost
        try {
            // A name under the reserved .invalid domain cannot be resolved.
            runBlocking { settings.setDeviceHost("sonde.invalid") }
            until { settings.settings.value.deviceHost == "sonde.invalid" }
            // Collecting the frames must end with the resolution failure, caught here by
            // runCatching.
            val failure = runBlocking { runCatching { singleton<TrichoscopeDevice>().frames().collect {} } }.exceptionOrNull()
            assertTrue(failure is UnknownHostException)
            // Binding port 8800 would throw if the failed stream still held it. close releases the
            // port again.
            DatagramSocket(8800).close()
        } finally {
            // The settings are shared with other tests, so the previous host is put back.
            runBlocking { settings.setDeviceHost(before) }
        }
    }
}
