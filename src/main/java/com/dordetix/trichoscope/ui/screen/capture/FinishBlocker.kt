package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.LightMode

/** Raison pour laquelle la séance ne peut pas être terminée. */
enum class FinishBlocker(val message: String, val light: LightMode? = null) {
    /**
     * Only lesion blockers carry a light mode; SHAMPOO keeps null.
     */
    SHAMPOO("Indique le dernier shampoing pour terminer."),
    LESION_WHITE("Zone lésionnelle : il manque la photo en lumière blanche.", LightMode.WHITE),
    LESION_VIOLET("Zone lésionnelle : il manque la photo en lumière violette.", LightMode.VIOLET),
}
