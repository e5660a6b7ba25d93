package com.dordetix.trichoscope.ui.screen.settings

/** UI state of the enrollment action. */
sealed interface EnrollmentState {
    data object Idle : EnrollmentState

    data object Working : EnrollmentState

    /**
     * Holds user-facing text; cleared by dismissal or a new attempt.
     */
    data class Failed(val message: String) : EnrollmentState
}
