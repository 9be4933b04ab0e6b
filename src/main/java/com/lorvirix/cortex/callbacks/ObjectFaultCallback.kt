package com.lorvirix.cortex.callbacks

import com.lorvirix.cortex.model.Fault

/**
 * Receives the result of a call, or the fault that stopped it.
 */
fun interface ObjectFaultCallback<T> {
    fun call(result: T?, fault: Fault?)
}
