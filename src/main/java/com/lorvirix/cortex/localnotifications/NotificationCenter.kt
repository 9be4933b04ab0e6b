package com.lorvirix.cortex.localnotifications

import android.os.Bundle

/**
 * Delivers in-process notifications by name to the observers added for that name, on the posting
 * thread.
 */
class NotificationCenter {
    private val observers = HashMap<String, MutableList<(Any?) -> Unit>>()

    @Synchronized
    fun addObserver(name: String, observer: (Any?) -> Unit) {
        observers.getOrPut(name) { ArrayList() }.add(observer)
    }

    fun postNotification(name: String, obj: Any?) {
        val receivers = synchronized(this) { observers[name]?.toList() } ?: return
        receivers.forEach { it(obj) }
    }

    fun postBundleNotification(name: String, extras: Bundle) = postNotification(name, extras)
}
