package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.FileUpload

/**
 * Uploads an image to a file property through its upload descriptor.
 */
class UploadImageCommand(private val assetUploader: AssetUploader) {
    fun execute(image: Bitmap, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>) =
            assetUploader.uploadImage(image, fileUpload, callback)
}
