/*
 * Fetches the bundle in two requests. The org's public information comes first, then the bundle at
 * the version the session info holds once that first call has returned.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * The org's localization bundle in its current version, which the public information tells.
 */
class GetOrgBundleCommand(private val helper: CommandHelper, private val getOrgPublicInfo: GetOrgPublicInfoCommand) {
    /**
     * A fault from the first call stops here and goes to the callback. A successful public-info
     * result is ignored.
     */
    fun execute(callback: ObjectFaultCallback<JsonObject>) = getOrgPublicInfo.execute { _, fault ->
        if (fault != null) callback.call(null, fault)
        else helper.api.get(helper.url("locales/bundle", "version" to helper.sessionInfo.bundleVersion))
                .enqueue(helper.jsonCallback(callback))
    }
}
