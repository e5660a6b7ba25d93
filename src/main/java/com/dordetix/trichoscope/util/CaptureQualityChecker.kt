package com.dordetix.trichoscope.util

import android.graphics.Bitmap
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.hypot

/**
 * Contrôles légers des clichés, jamais bloquants : ils servent à guider
 * l'utilisatrice, pas à rejeter ce qu'elle a capturé.
 *
 * Les mesures brutes sont exposées via [measure] afin de caler les seuils
 * ci-dessous sur la sonde réelle (voir [logShot]).
 */
@Singleton
class CaptureQualityChecker @Inject constructor() {

    /** Verdict rapide dérivé de [measure]. */
    fun check(bitmap: Bitmap): CaptureQuality = measure(bitmap).verdict

    /**
     * Calcule les métriques de la trame sans bloquer. Retourne
     * [CaptureQuality.GOOD] par défaut si le bitmap est trop petit pour analyser.
     */
    fun measure(bitmap: Bitmap): CaptureMetrics {
        val w = bitmap.width
        val h = bitmap.height
        // The central differences need a pixel on each side, so frames under 3x3 are not analysed.
        // They report GOOD with zeroed metrics and are never flagged.
        if (w < 3 || h < 3) {
            return CaptureMetrics(0.0, 0.0, CaptureQuality.GOOD)
        }

        // This holds one Int per pixel, and lumaMap adds another. Memory grows with the full frame
        // size.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        val lumaMap = IntArray(w * h) { idx -> luminance(pixels[idx]) }
        val meanLuma = meanOf(lumaMap)
        // Métrique de « raideur des contours », normalisée par le contraste
        // local. Plus la valeur est haute, plus l'image est nette. Repère
        // simple : inférieur à ~0,50 = clairement flou, ~0,50-0,62 = presque,
        // au-dessus de ~0,62 = net. On expose la valeur brute pour
        // calibrer sur la sonde réelle plutôt que de figer un seuil.
        val edgeSteepness = raideurDesContours(lumaMap, w, h)

        val verdict = when {
            meanLuma < DARK_LUMA_THRESHOLD -> CaptureQuality.TOO_DARK
            // Seuil bas : sert uniquement à signaler une image manifestement
            // ratée. L'utilisatrice reste juge.
            edgeSteepness < BLUR_STEEPNESS_THRESHOLD -> CaptureQuality.BLURRY
            else -> CaptureQuality.GOOD
        }
        return CaptureMetrics(meanLuma, edgeSteepness, verdict)
    }

    /** Logue les métriques pour calibrer les seuils. */
    fun logShot(metrics: CaptureMetrics) {
        Log.i(
            TAG,
            "cliché : luminance %.1f, raideur %.1f -> %s".format(
                metrics.meanLuma, metrics.edgeSteepness, metrics.verdict,
            ),
        )
    }

    // ---- Helpers ----

    private fun meanOf(values: IntArray): Double {
        var sum = 0L
        for (v in values) sum += v
        // Not empty here: measure has already returned for frames under 3x3.
        return sum.toDouble() / values.size
    }

    /**
     * Raideur des contours : sur les pixels au gradient le plus marqué
     * (top 2 %), médiane du rapport |Laplacien| / gradient. Un bord net
     * donne un rapport élevé, un bord progressif un rapport faible.
     * Retourne 0 si l'image n'a pas de contour assez contrasté.
     */
    private fun raideurDesContours(luma: IntArray, w: Int, h: Int): Double {
        if (w < 3 || h < 3) return 0.0
        // Only interior pixels are measured. A 100x80 frame gives 98 * 78 = 7644 entries.
        val mags = DoubleArray((w - 2) * (h - 2))
        val lap = DoubleArray((w - 2) * (h - 2))
        var n = 0
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                // Central differences halved: a 0-to-255 step across the pixel gives gx = 127.5.
                val gx = (luma[i + 1] - luma[i - 1]) / 2.0
                val gy = (luma[i + w] - luma[i - w]) / 2.0
                mags[n] = hypot(gx, gy)
                // Laplacien brut du même pixel.
                val d2 = (luma[i - w] + luma[i + w] + luma[i - 1] + luma[i + 1] -
                        4 * luma[i]).toDouble()
                lap[n] = kotlin.math.abs(d2)
                n++
            }
        }
        if (n == 0) return 0.0
        // On ne retient que les pixels au contour le plus marqué : top 2 %.
        val sortedMags = mags.copyOf().also { it.sort() }
        // Example: n = 7644 gives index 7491. Pixels tied at that magnitude also pass, so slightly
        // more than 2% can count.
        val seuil = sortedMags[(n * 0.98).toInt().coerceAtMost(n - 1)]
        // A flat frame scores 0, which is below BLUR_STEEPNESS_THRESHOLD. A bright but featureless
        // frame is therefore reported as BLURRY.
        if (seuil < CONTRASTE_MINIMAL) return 0.0 // pas de vraie structure
        // Ratio |Laplacien| / gradient sur les seuls contours marqués ;
        // on en garde la médiane.
        val ratios = ArrayList<Double>(n / 40)
        for (i in 0 until n) {
            if (mags[i] < seuil || mags[i] <= 0.0) continue
            ratios.add(lap[i] / mags[i])
        }
        if (ratios.isEmpty()) return 0.0
        ratios.sort()
        // For an even count this takes the upper of the two middle values.
        return ratios[ratios.size / 2]
    }

    private fun luminance(argb: Int): Int {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // Integer luma weights in thousandths; alpha is ignored. White gives 255 * 1000 / 1000 =
        // 255, so the range is 0..255.
        return (299 * r + 587 * g + 114 * b) / 1000
    }

    companion object {
        private const val TAG = "CaptureQuality"

        /** Luminance moyenne minimale ; en dessous, l'image est jugée trop sombre. */
        const val DARK_LUMA_THRESHOLD = 25.0

        /** Raideur des contours minimale ; en dessous, l'image est jugée floue. */
        const val BLUR_STEEPNESS_THRESHOLD = 0.30

        /**
         * Contraste minimal d'un bord pour qu'il compte. Sous ce seuil
         * l'image n'a pas de vraie structure : on ne calcule rien (résultat 0).
         */
        const val CONTRASTE_MINIMAL = 6.0
    }
}
