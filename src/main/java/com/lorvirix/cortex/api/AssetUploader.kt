package com.lorvirix.cortex.api

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.FileUpload
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * MDK Asset Uploader
 *
 *
 * The Asset Uploader allows for files and images to be uploaded.<br></br>
 * For the developer this is transparent. The URL and Fields are taken from the<br></br>
 * [FileUpload] descriptor; a `kMDStartedUploadOperation` notification is posted when the upload starts.<br></br>
 * Upon completion either a `kMDNotificationUploadOperationEndedSuccessfully` or<br></br>
 * `kMDNotificationUploadOperationEndedErroneously` will occur.
 *
 *
 * The upload [ProgressListener.update] method yields the `progress` between 0 and 100.
 *
 */
class AssetUploader internal constructor(private val sessionInfo: SessionInfo, private val notificationCenter: NotificationCenter, private val httpClient: OkHttpClient) {
    private val uploaderJob = Job()
    /**
     * Every upload runs under this single job on the IO dispatcher.
     */
    private val uploaderScope = CoroutineScope(Dispatchers.IO + uploaderJob)

    private fun buildFaultObject(e: Exception): Fault {
        return Fault(e.javaClass.name, "kException", e.message, "/", null, null)
    }

    private fun uploadCompleted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedSuccessfully", upload)
        Log.d(TAG, "completed: " + upload.description())
    }

    private fun uploadFailed(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedErroneously", upload)
        Log.d(TAG, "failed: " + upload.description())
    }

    @Throws(IOException::class)
    private fun uploadFile(upload: UploadOperation): Response {
        val mediaType = upload.fileUpload.mimeType().toMediaTypeOrNull()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        for (kv in upload.fileUpload.fields) {
            val key = kv["key"]
            val value = kv["value"]
            // Fields with a null or blank key or value are dropped rather than sent empty.
            if (key.isNullOrBlank() || value.isNullOrBlank())
                continue

            builder.addFormDataPart(key, value)
        }

        val filename = upload.fileUpload.fileName

        // The form fields are added first, so they precede the "file" part in the multipart body.
        builder.addFormDataPart("file", filename, ProgressRequestBody(upload.data, mediaType, object : ProgressListener {
            internal var progress = 0f

            override fun update(bytes: Long, contentLength: Long, done: Boolean): Float {
                // Progress is a percentage of the body sent, e.g. 512 of 2048 bytes gives 25.0. A
                // contentLength of 0 yields NaN or infinity instead.
                progress = bytes.toFloat() / contentLength * 100
                // The started notification fires only on a reading of exactly 0, so it depends on
                // the body reporting a zero-byte update first.
                if (progress == 0f) uploadStarted(upload)
                upload.progress = progress

                val extras = Bundle()
                extras.putString("filename", filename)
                extras.putFloat("progress", progress)

                notificationCenter.postBundleNotification("kMDNotificationUploadOperationProgress", extras)

                return progress
            }
        }))

        val requestBody = builder.build()

        val request = Request.Builder()
                .url(upload.fileUpload.uploadUrl)
                .post(requestBody)
                .build()

        // newBuilder keeps the shared client's settings and applies a 30-second limit to each of
        // connect, write and read.
        val client = httpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        // Blocks until the response arrives, so it must run on the IO dispatcher.
        return client.newCall(request).execute()
    }

    private fun uploadStarted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDStartedUploadOperation", upload)
        Log.d(TAG, "started: " + upload.description())
    }

    /**
     * Upload data
     *
     * @param data the data to upload
     * @param fileUpload the file descriptor
     * @param callback the call back which receives an [Fault] indicating the success or failure of the upload.
     */
    fun uploadData(data: ByteArray, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>?) {
        val upload = UploadOperation(fileUpload, data)

        @Suppress("BlockingMethodInNonBlockingContext")
        uploaderScope.launch {
            try {
                // Only the status is read, so the response is closed at once.
                val response = uploadFile(upload).apply { close() }
                // A missing config counts as auto-refresh disabled.
                val enableHeaders = this@AssetUploader.sessionInfo.config
                        ?.enableFileUploadAutoRefreshHeaders ?: false

                if (response.isSuccessful) {
                    // The callback runs before the completion notification is posted.
                    callback?.call(true, null)
                    uploadCompleted(upload)
                } else if (response.code == 403 && enableHeaders) {

                    // On a 403 with auto-refresh enabled, the descriptor is refreshed and the
                    // whole upload is run again through uploadData, with a new operation and
                    // coroutine. A further 403 triggers another refresh.
                    fileUpload.refreshUpload(object : BooleanCallback {
                        override fun call(result: Boolean) {
                            if (result) {
                                uploadData(data, fileUpload, callback)
                            } else {
                                callback?.call(false, LocalFault.HTTPFault(response.code))
                                uploadFailed(upload)
                            }
                        }
                    })
                } else {
                    callback?.call(false, LocalFault.HTTPFault(response.code))
                    uploadFailed(upload)
                }

            } catch (e: IOException) {
                // I/O errors reach only the callback; no ended notification is posted for them.
                Log.e(TAG, ">>> onFailure " + this.javaClass, e)
                callback?.call(false, buildFaultObject(e))
            }
        }
    }

    /**
     * Upload the asset
     *
     * @param asset the asset to upload
     * @param fileUpload the file descriptor
     * @param callback the call back which receives an [Fault] indicating the success or failure of the upload.
     */
    fun uploadImage(asset: Bitmap, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>?) {
        uploaderScope.launch {
            val mediaType = fileUpload.mimeType().toMediaTypeOrNull()

            // The first matching branch wins. Subtypes are compared without regard to case, and a
            // null media type matches none; with no format the upload fails through the callback.
            val fmt = when (true) {
                mediaType?.subtype.equals("png", true) -> Bitmap.CompressFormat.PNG
                mediaType?.subtype.equals("jpg", true) -> Bitmap.CompressFormat.JPEG
                mediaType?.subtype.equals("jpeg", true) -> Bitmap.CompressFormat.JPEG
                else -> null
            }

            val baos = ByteArrayOutputStream()

            // Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
            if (fmt != null && asset.compress(fmt, 100, baos)) {
                try {
                    val buf = baos.toByteArray()
                    val response = uploadFile(UploadOperation(fileUpload, buf)).apply { close() }

                    // Only an unsuccessful response carries a fault; success passes null.
                    val faulted = if (!response.isSuccessful) {
                        LocalFault.HTTPFault(response.code)
                    } else null

                    callback?.call(response.isSuccessful, faulted)

                } catch (e: IOException) {
                    Log.e(TAG, ">>> onFailure " + this.javaClass, e)
                    // Here the result is null, not false, so callers must not assume a non-null
                    // Boolean.
                    callback?.call(null, buildFaultObject(e))
                }
            } else callback?.call(false, LocalFault.createLocalFault("kLocalFaultCodeCantParseErrorOrFault", "Can't parse data into NSError nor MDFault objects.", null))
        }
    }

    /**
     * MDUploadOperation is used for tracking uploads and as parameter for notifications.
     *
     * Provides access to the progress property and the file upload's description.
     */
    class UploadOperation(var fileUpload: FileUpload, var data: ByteArray) : Serializable {

        var progress: Float = 0f

        fun description(): String {
            // Example: "%25.0 photo.jpg avatar".
            return "%" + progress + " " + fileUpload.fileName + " " + fileUpload.name
        }

        /**
         * Two operations are equal whenever they share a FileUpload, whatever their data or
         * progress. hashCode follows the same rule.
         */
        override fun equals(other: Any?): Boolean {

            if (other == null) return false

            if (other !is UploadOperation) return false

            return fileUpload == other.fileUpload
        }

        override fun hashCode(): Int {
            return fileUpload.hashCode()
        }
    }

    companion object {
        const val TAG = "AssetUploader"
    }
}
