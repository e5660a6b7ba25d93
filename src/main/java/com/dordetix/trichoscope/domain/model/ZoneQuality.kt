/*
 * Pairs a zone string with its quality status and optional sharpness.
 */
package com.dordetix.trichoscope.domain.model

data class ZoneQuality(val zone: String, val status: ZoneQualityStatus, val sharpness: Float? = null)
