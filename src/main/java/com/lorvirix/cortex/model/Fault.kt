package com.lorvirix.cortex.model

/**
 * An error from the backend (`{"object":"fault","code",...,"faults":[...]}`) or from the client.
 * A missing message reads as an empty text.
 */
open class Fault(val name: String?, val code: String, message: String?, val path: String?, val reason: String?, val subfaults: List<Fault>?) {
    val message: String = message ?: ""
}
