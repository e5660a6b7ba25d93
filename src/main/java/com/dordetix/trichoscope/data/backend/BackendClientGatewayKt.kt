@file:JvmName("BackendClientGatewayKt")

package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.domain.model.Client
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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

internal fun ClientPayload.toDomain(): Client {
    // Un horodatage absent ou illisible retombe sur l'instant courant.
    val updated = updatedAt.enInstant() ?: Instant.now()
    return Client(
        id,
        name,
        birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        phone,
        notes,
        updated,
        email,
        shopifyCustomerId,
        shop,
        updated,
        false,
    )
}

/**
 * Returns null for null or non-ISO-8601 input and never throws.
 */
internal fun String?.enInstant(): Instant? =
    this?.let { runCatching { Instant.parse(it) }.getOrNull() }
