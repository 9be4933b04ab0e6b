package com.lorvirix.cortex.api

/**
 * Pairs an optional payload with an optional fault from one call.
 */
class ApiClientResponse<S, F>(data: S? = null, fault: F? = null) {
    val data: S? = data
    val fault: F? = fault
}
