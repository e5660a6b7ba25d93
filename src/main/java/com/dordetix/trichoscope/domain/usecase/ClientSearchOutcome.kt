package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.Client

/**
 * Pure-domain result of a client search, so the domain ([ClientGateway]) has no dependency
 * on backend types.
 */
data class ClientSearchOutcome(
    val source: Source,
    /** Known directory clients. */
    val known: List<Client> = emptyList(),
    /** Shopify matches to pick from. */
    val candidates: List<ShopifyMatch> = emptyList(),
    /** Fallback reason, if any. */
    val reason: String? = null,
) {
    /**
     * Names where the results came from. [known] and [candidates] both default to empty, so check
     * each list.
     */
    enum class Source { Local, Shopify, Unavailable }
}
