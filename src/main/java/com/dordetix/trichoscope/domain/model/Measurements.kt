package com.dordetix.trichoscope.domain.model

/**
 * Résultat de mesure. Seul [measured] est obligatoire ; les autres champs sont
 * optionnels.
 */
data class Measurements(
    val measured: Boolean,
    val method: Int? = null,
    val reason: String? = null,
    val fieldMm: Float? = null,
    val micronsPerPixel: Float? = null,
    val capturesMeasured: Int? = null,
    val captureUsed: Int? = null,
    val zone: String? = null,
    val sharpness: Float? = null,
    val shaft: ShaftMetrics? = null,
    val coverage: Coverage? = null,
    /** Mesures par zone. */
    val zones: List<ZoneMeasurement> = emptyList(),
    /** Qualité par zone. */
    val zoneQuality: List<ZoneQuality> = emptyList(),
    /** Comparaison régionale, null si absente. */
    val regional: RegionalComparison? = null,
)
