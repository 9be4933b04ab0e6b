/*
 * Asks CortexUtils for the connection's "target" image path and downloads that image. A connection
 * without such a path gets a local fault at once, and no request is sent.
 */
package com.lorvirix.cortex.api.commands.connections

import android.graphics.Bitmap
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * The image of the account a connection was made with.
 */
class GetConnectionTargetThumbnailCommand(private val downloadImage: DownloadImageCommand, private val cortexUtils: CortexUtils) {
    fun execute(connection: ObjectInstance, callback: ObjectFaultCallback<Bitmap>) {
        // The early return hands the kNotFound fault to the callback and skips the download.
        val path = cortexUtils.connectionImagePath(connection, "target")
                ?: return callback.call(null, LocalFault.createLocalFault("kNotFound", "The target has no image", null))
        // The download command hands the bitmap, or its fault, to this same callback.
        downloadImage.execute(path, callback)
    }
}
