package com.lorvirix.cortex.api

interface ProgressListener {
    /**
     * Called with the bytes written so far, first with 0; returns the progress it computed.
     */
    fun update(bytes: Long, contentLength: Long, done: Boolean): Float
}
