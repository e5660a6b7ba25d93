/*
 * Three-part grouping key; data-class equality makes rows with equal parts share one session
 * bucket.
 */
package com.dordetix.trichoscope.data.queue

data class SessionKey(val clientId: String, val sessionId: String, val moduleId: String)
