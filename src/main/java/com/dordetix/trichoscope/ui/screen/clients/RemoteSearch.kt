/*
 * Sealed set of search outcomes: idle, in progress, a list of candidate matches, no match,
 * unavailable with a text reason, or imported with a count.
 */
package com.dordetix.trichoscope.ui.screen.clients

import com.dordetix.trichoscope.domain.usecase.ShopifyMatch

/** État de la recherche client distante côté Shopify. */
sealed interface RemoteSearch {
    data object Idle : RemoteSearch
    data object Searching : RemoteSearch
    data class Candidates(val matches: List<ShopifyMatch>) : RemoteSearch
    data object NotFound : RemoteSearch
    data class Unavailable(val reason: String) : RemoteSearch
    data class Imported(val count: Int) : RemoteSearch
}
