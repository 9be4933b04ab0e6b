/*
 * A single-method callback for a yes-or-no outcome, such as whether refreshUpload succeeded.
 */
package com.lorvirix.cortex.callbacks

fun interface BooleanCallback {
    fun call(result: Boolean)
}
