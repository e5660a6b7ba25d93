package com.dordetix.trichoscope.ui.screen.capture

/** Role d'une zone dans la seance. */
enum class ZoneRole(val label: String?) {
    /**
     * OTHER and LESION carry no label, so label can be null.
     */
    TARGET("cible"),
    CONTROL("témoin"),
    OTHER(null),
    LESION(null),
}
