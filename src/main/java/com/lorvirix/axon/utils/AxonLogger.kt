package com.lorvirix.axon.utils

import android.util.Log
import java.util.Collections

/**
 * Logging switched on per tag: a tag writes to the log once it is toggled on.
 */
object AxonLogger {
    private val enabledTags = Collections.synchronizedSet(HashSet<String>())

    @JvmStatic
    fun log(tag: String, message: String) {
        if (isLoggerEnabledForTag(tag)) Log.d(tag, message)
    }

    @JvmStatic
    fun toggleTag(tag: String, enabled: Boolean) {
        if (enabled) enabledTags.add(tag) else enabledTags.remove(tag)
    }

    @JvmStatic
    fun isLoggerEnabledForTag(tag: String) = tag in enabledTags
}
