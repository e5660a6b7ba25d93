package com.dordetix.trichoscope.domain.model

import java.time.Instant
import java.time.LocalDate

/**
 * Fiche cliente.
 *
 * [updatedAt] vaut [createdAt] par défaut ; [pendingSync] vaut true par défaut.
 *
 * [isLinkedToShopify] dérive du GID (présent ⇔ client lié).
 */
data class Client(
    val id: String,
    val name: String,
    val birthDate: LocalDate? = null,
    val phone: String? = null,
    val notes: String? = null,
    val createdAt: Instant,
    val email: String? = null,
    val shopifyCustomerId: String? = null,
    val shop: String? = null,
    val updatedAt: Instant = createdAt,
    val pendingSync: Boolean = true
) {
    /**
     * Linked status rests only on shopifyCustomerId. shop is not checked, so a null GID means
     * unlinked whatever shop holds.
     */
    val isLinkedToShopify: Boolean get() = shopifyCustomerId != null

}
