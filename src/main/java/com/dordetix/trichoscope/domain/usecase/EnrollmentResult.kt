/*
 * Models enrollment outcomes as a closed set; only InvalidCode carries no data, while the others
 * carry a string.
 */
package com.dordetix.trichoscope.domain.usecase

/**
 * The outcome of an enrollment attempt.
 */
sealed interface EnrollmentResult {
    data class Success(val instituteName: String) : EnrollmentResult
    data object InvalidCode : EnrollmentResult
    data class Refused(val detail: String) : EnrollmentResult
    data class Unreachable(val detail: String) : EnrollmentResult
}
