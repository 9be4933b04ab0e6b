package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import java.io.Serializable
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * An upload descriptor of a file property, as the backend issues it: a form POST to [uploadUrl]
 * with [fields] and the file. A file facet carries it under `upload`; a POST to [refreshPath] answers
 * the facet with a fresh one.
 */
class FileUpload(
        val name: String,
        val fileName: String?,
        private val mimeType: String,
        var uploadUrl: String,
        var fields: List<Map<String, String?>>,
        private val refreshPath: String
) : Serializable, KoinComponent {

    fun mimeType() = mimeType

    /**
     * Replaces [uploadUrl] and [fields] with a fresh descriptor; the callback tells whether that
     * worked.
     */
    fun refreshUpload(callback: BooleanCallback) {
        val helper = get<CommandHelper>()
        val body = helper.body("fileName" to fileName, "mimeType" to mimeType)
        helper.api.post(helper.url(refreshPath), body).enqueue(helper.callback(ObjectFaultCallback<FileUpload> { fresh, _ ->
            if (fresh != null) {
                uploadUrl = fresh.uploadUrl
                fields = fresh.fields
            }
            callback.call(fresh != null)
        }) { facet: JsonObject -> helper.cortexParser.parse(facet, "upload", FileUpload::class.java) as FileUpload? })
    }
}
