/*
 * Loads the bundle and then the schemas, storing each in its manager as it arrives. The callback
 * gets true only after both are stored.
 */
package com.lorvirix.cortex.api.commands.misc

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.SchemaManager

/**
 * Downloads the org's localization bundle and its schemas into their managers.
 */
class ContentDownloaderCommand(private val helper: CommandHelper, private val bundleManager: BundleManager, private val schemaManager: SchemaManager) {
    fun execute(callback: ObjectFaultCallback<Boolean>) {
        // The version is read once, here, from the session info; nothing in this command refreshes
        // it.
        val bundleUrl = helper.url("locales/bundle", "version" to helper.sessionInfo.bundleVersion)
        helper.api.get(bundleUrl).enqueue(helper.jsonCallback { bundle, fault ->
            if (bundle == null) return@jsonCallback callback.call(false, fault)
            // The bundle is stored before the schemas request, so a later schemas fault leaves the
            // new bundle in place.
            bundleManager.bundle = bundle
            helper.api.get(helper.url("schemas")).enqueue(helper.callback(callback) { schemas: JsonObject ->
                schemaManager.schemas = schemas
                true
            })
        })
    }
}
