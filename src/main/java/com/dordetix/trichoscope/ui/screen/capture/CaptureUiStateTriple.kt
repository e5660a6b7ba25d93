package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap

/** (cliché douteux, trame associée, affichage demandé). */
internal typealias TransitionSigneInfos =
    kotlin.Triple<CaptureViewModel.DoubtfulShot?, Bitmap?, Boolean>

/**
 * Component order is shot, frame, display flag; the builder reads them by position.
 */
internal fun transitionSigneInfos(
    shot: CaptureViewModel.DoubtfulShot?,
    bitmap: Bitmap?,
    montre: Boolean,
): TransitionSigneInfos = Triple(shot, bitmap, montre)
