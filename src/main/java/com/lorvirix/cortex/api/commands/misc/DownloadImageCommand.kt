package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.LocalFault
import okhttp3.ResponseBody

/**
 * An image by its facet path, from the asset manager when it was downloaded before; a body that is
 * no image gives a local fault.
 */
class DownloadImageCommand(private val helper: CommandHelper, private val assetManager: AssetManager) {
    fun execute(path: String, callback: ObjectFaultCallback<Bitmap>) {
        assetManager.image(path)?.let { return callback.call(it, null) }
        helper.api.download(helper.url(path)).enqueue(helper.callback(ObjectFaultCallback<Bitmap> { image, fault ->
            if (image != null) assetManager.store(path, image)
            callback.call(image, fault ?: if (image == null) LocalFault.createLocalFault("kInvalidImage", "Not an image: $path", path) else null)
        }) { body: ResponseBody -> body.byteStream().use { BitmapFactory.decodeStream(it) } })
    }
}
