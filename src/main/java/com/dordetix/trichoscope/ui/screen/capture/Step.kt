/*
 * Pairs a scalp zone with a magnification, and equality compares both.
 */
package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.Magnification
import com.dordetix.trichoscope.domain.model.ScalpZone

data class Step(val zone: ScalpZone, val view: Magnification)
