package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.data.device.Illumination
import com.dordetix.trichoscope.util.FocusHint

internal class UiStateReglages {
    /**
     * Arguments are passed by position, so their order must match the Reglages constructor.
     */
    suspend operator fun invoke(
        message: String,
        light: Illumination,
        mise: FocusHint,
        reprise: Step
    ): CaptureViewModel.Reglages =
        CaptureViewModel.Reglages(message, light, mise, reprise)
}
