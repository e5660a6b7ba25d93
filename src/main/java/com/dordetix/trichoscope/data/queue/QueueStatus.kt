package com.dordetix.trichoscope.data.queue

/** User-facing state of a queued analysis. */
enum class QueueStatus { WAITING, NO_NETWORK, SERVER_BUSY, FAILED }

/** Maps the worker's last error message to a status. */
fun String?.queueStatusOf(): QueueStatus = when (this) {
    // Null means no error has been recorded. The two messages below must match the worker's text
    // exactly, or they fall through to FAILED.
    null -> QueueStatus.WAITING
    AnalysisQueue.NO_NETWORK -> QueueStatus.NO_NETWORK
    AnalysisQueue.SERVER_BUSY -> QueueStatus.SERVER_BUSY
    else -> QueueStatus.FAILED
}
