package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.Client
import java.time.Instant

/**
 * Domain seam for the backend client directory. Implemented in the data layer and
 * injectable so callers are unit-testable with in-memory fakes.
 */
interface ClientGateway {
    /**
     * Push one client (create-or-update).
     */
    suspend fun push(client: Client)

    /**
     * Incremental pull of clients changed after [since].
     *
     * @param since null = full pull; otherwise only clients changed after it.
     */
    suspend fun pullSince(since: Instant?): ClientPage

    /**
     * Search clients by [email]: returns known clients or candidate matches to pick from.
     */
    suspend fun searchByEmail(email: String): ClientSearchOutcome
}
