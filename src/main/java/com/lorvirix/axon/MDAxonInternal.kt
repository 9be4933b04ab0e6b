package com.lorvirix.axon

import com.lorvirix.axon.utils.AxonLogger

/**
 * The API the SDK's own parts use.
 */
interface MDAxonInternal {
    fun getAnalytics(): AxonAnalytics

    /** The folder the asset downloader writes to. */
    fun getGeneralOutputDirectory(): String
}

/**
 * Reports events to the log, under the tag "AxonAnalytics".
 */
class AxonAnalytics {
    init {
        AxonLogger.toggleTag(TAG, true)
    }

    fun sendEvent(event: String, details: String) = AxonLogger.log(TAG, "$event: $details")

    private companion object {
        const val TAG = "AxonAnalytics"
    }
}
