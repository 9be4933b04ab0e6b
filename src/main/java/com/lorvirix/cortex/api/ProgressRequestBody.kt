package com.lorvirix.cortex.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A request body of [data] that reports to [listener] as it is written: first 0 bytes, then after
 * each chunk.
 */
class ProgressRequestBody(private val data: ByteArray, private val mediaType: MediaType?, private val listener: ProgressListener) : RequestBody() {

    override fun contentType() = mediaType

    override fun contentLength() = data.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var written = 0
        listener.update(0, contentLength(), data.isEmpty())
        while (written < data.size) {
            val count = minOf(CHUNK, data.size - written)
            sink.write(data, written, count)
            written += count
            listener.update(written.toLong(), contentLength(), written == data.size)
        }
    }

    companion object {
        private const val CHUNK = 2048
    }
}
