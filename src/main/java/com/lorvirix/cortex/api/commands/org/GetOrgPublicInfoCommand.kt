package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Reads the org's public information and keeps its id, bundle version and schemas ETag in the
 * session info.
 */
class GetOrgPublicInfoCommand(private val helper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<JsonObject>) =
            helper.api.get(helper.url("org")).enqueue(GetOrgPublicInfoCallback(helper, callback))
}
