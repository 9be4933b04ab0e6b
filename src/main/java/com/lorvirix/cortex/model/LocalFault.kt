package com.lorvirix.cortex.model

/**
 * A fault raised on the client side.
 */
open class LocalFault(code: String, message: String?, path: String?) : Fault("LocalFault", code, message, path, null, null) {

    /** An HTTP status that carried no fault of the backend's own. */
    class HTTPFault(val status: Int) : LocalFault("kHTTPError", "HTTP $status", null)

    companion object {
        @JvmStatic
        fun createLocalFault(code: String, message: String?, path: String?) = LocalFault(code, message, path)
    }
}
