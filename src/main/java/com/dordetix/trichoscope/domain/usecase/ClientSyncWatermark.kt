package com.dordetix.trichoscope.domain.usecase

import java.time.Instant

/**
 * The directory-pull watermark port.
 *
 * Interface so the ViewModel stays unit-testable with an in-memory fake.
 */
interface ClientSyncWatermark {
    /** The last pull watermark, or null before the first pull was recorded. */
    suspend fun lastPulledAt(): Instant?

    /** Record [instant] as the new watermark. */
    suspend fun record(instant: Instant)
}
