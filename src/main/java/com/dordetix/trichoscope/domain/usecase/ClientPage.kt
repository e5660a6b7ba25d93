package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.model.Client
import java.time.Instant

/** One `since`-incremental page of the directory pull. */
data class ClientPage(
    val clients: List<Client> = emptyList(),
    /** Deleted client ids in this page. */
    val deletedIds: List<String> = emptyList(),
    /** Page watermark to store. */
    val watermark: Instant? = null,
    val hasMore: Boolean = false,
)
