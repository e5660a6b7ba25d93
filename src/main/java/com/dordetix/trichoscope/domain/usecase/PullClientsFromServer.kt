package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.repository.ClientRepository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Pulls the client directory from the linked server and applies it to the local store.
 *
 * The watermark to pull since comes from the local [ClientSyncWatermark]. Each page's
 * watermark is recorded before the next request; a server watermark that does not
 * advance ends the loop rather than spinning.
 */
@Singleton
class PullClientsFromServer @Inject constructor(
    private val gateway: ClientGateway,
    private val repository: ClientRepository,
    private val watermark: ClientSyncWatermark,
) {
    suspend operator fun invoke(): PullSummary {
        var since = watermark.lastPulledAt()
        var applied = 0
        var kept = 0
        var deleted = 0
        var pages = 0

        // Caps one run at 50 requests even if hasMore stays true.
        while (pages < MAX_PAGES) {
            val page = gateway.pullSince(since)
            for (client in page.clients) {
                // A false result from saveFromServer counts the client as kept, not applied.
                if (repository.saveFromServer(client)) applied++ else kept++
            }
            page.deletedIds.forEach { repository.delete(it) }
            deleted += page.deletedIds.size
            pages++

            val next = page.watermark
            // Stops without recording when no watermark comes back or it is not after since, since
            // otherwise the same page would be requested again.
            if (next == null || (since != null && !next.isAfter(since))) break
            watermark.record(next)
            since = next
            if (!page.hasMore) break
        }

        return PullSummary(applied, kept, deleted, pages)
    }

    private companion object {
        const val MAX_PAGES = 50
    }
}
