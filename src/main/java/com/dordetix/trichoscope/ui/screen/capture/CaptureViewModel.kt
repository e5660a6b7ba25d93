package com.dordetix.trichoscope.ui.screen.capture

/** Plafond de clichés par séance. */
const val CLICHES_PAR_SEANCE_MAX: Int = 48
