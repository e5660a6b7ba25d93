package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.ClientPage
import com.dordetix.trichoscope.domain.usecase.ClientSearchOutcome
import com.dordetix.trichoscope.domain.usecase.ShopifyMatch
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackendClientGateway @Inject constructor(
    private val api: BackendApi,
) : ClientGateway {

    /**
     * The client id is sent both in the path and inside the payload.
     */
    override suspend fun push(client: Client) {
        api.putClient(client.id, client.toPayload())
    }

    override suspend fun searchByEmail(email: String): ClientSearchOutcome {
        // Lookups therefore ignore surrounding spaces and letter case. Any source other than local
        // or shopify, including null, maps to Unavailable.
        val response = api.searchClient(email.trim().lowercase())
        return ClientSearchOutcome(
            source = when (response.source) {
                "local" -> ClientSearchOutcome.Source.Local
                "shopify" -> ClientSearchOutcome.Source.Shopify
                else -> ClientSearchOutcome.Source.Unavailable
            },
            known = response.clients.map { it.toDomain() },
            candidates = response.candidates.map { candidate ->
                ShopifyMatch(
                    shopifyId = candidate.shopifyId,
                    name = candidate.name,
                    email = candidate.email,
                    phone = candidate.phone,
                    notes = candidate.notes,
                )
            },
            reason = response.reason,
        )
    }

    override suspend fun pullSince(since: Instant?): ClientPage {
        // A null since drops the query parameter from the request. Otherwise the instant is sent
        // in ISO_INSTANT form in UTC, the same form enInstant reads back.
        val page = api.listClients(since?.let(DateTimeFormatter.ISO_INSTANT::format))
        // Deletion timestamps count too, so a page holding only deletions still moves the cursor
        // forward. Unreadable timestamps are skipped, and if none are left the watermark is null.
        val horodatages = buildList {
            page.clients.mapNotNullTo(this) { it.updatedAt.enInstant() }
            page.deleted.mapNotNullTo(this) { it.updatedAt.enInstant() }
        }
        return ClientPage(
            clients = page.clients.map { it.toDomain() },
            deletedIds = page.deleted.map { it.id },
            // Le plus grand horodatage reçu sert de repère pour la prochaine page.
            watermark = horodatages.maxOrNull(),
            hasMore = page.hasMore,
        )
    }

}

internal fun Client.toPayload() = ClientPayload(
    id = id,
    name = name,
    email = email,
    phone = phone,
    birthDate = birthDate?.toString(),
    notes = notes,
    shopifyCustomerId = shopifyCustomerId,
    shop = shop,
    updatedAt = DateTimeFormatter.ISO_INSTANT.format(updatedAt),
)

/**
 * Every mapped client gets pendingSync = false, and createdAt reuses the update time because the
 * payload carries no creation time.
 */
internal fun ClientPayload.toDomain(): Client {
    // Un horodatage absent ou illisible retombe sur l'instant courant.
    val updated = updatedAt.enInstant() ?: Instant.now()
    return Client(
        id = id,
        name = name,
        birthDate = birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        phone = phone,
        notes = notes,
        createdAt = updated,
        email = email,
        shopifyCustomerId = shopifyCustomerId,
        shop = shop,
        updatedAt = updated,
        pendingSync = false,
    )
}

/**
 * Null, blank or malformed input yields null instead of an exception. A bare date without a time
 * part also gives null.
 */
internal fun String?.enInstant(): Instant? =
    this?.let { runCatching { Instant.parse(it) }.getOrNull() }
