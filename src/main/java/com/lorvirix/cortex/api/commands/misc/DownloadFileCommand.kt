/*
 * Downloads a file's body and hands the callback an input stream over it. This code neither reads
 * nor closes that stream, so its receiver must.
 */
package com.lorvirix.cortex.api.commands.misc

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import java.io.InputStream
import okhttp3.ResponseBody

/**
 * The content of a file by its facet path.
 */
class DownloadFileCommand(private val helper: CommandHelper) {
    fun execute(path: String, callback: ObjectFaultCallback<InputStream>) =
            helper.api.download(helper.url(path)).enqueue(helper.callback(callback) { body: ResponseBody -> body.byteStream() })
}
