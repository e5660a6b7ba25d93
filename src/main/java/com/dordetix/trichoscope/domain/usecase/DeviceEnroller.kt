package com.dordetix.trichoscope.domain.usecase

/**
 * The device-enrollment port. Interface so the ViewModel stays unit-testable with an
 * in-memory fake.
 */
interface DeviceEnroller {
    /**
     * Enroll this device under [code] with [label] and return the [EnrollmentResult].
     */
    suspend fun enroll(code: String, label: String): EnrollmentResult

    /** Forget the device identity. */
    suspend fun forget()
}
