/*
 * Forwards debug and error messages to android.util.Log under the caller's tag; @JvmStatic lets
 * Java callers use them as static methods.
 */
package com.lorvirix.axon.flask.utils

import android.util.Log

/**
 * The app's logger.
 */
object MDLog {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
