/*
 * Fetches the schemas collection with a GET. The callback gets the parsed JSON object or a fault.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * The org's object schemas, as a list.
 */
class GetOrgSchemasCommand(private val helper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<JsonObject>) =
            helper.api.get(helper.url("schemas")).enqueue(helper.jsonCallback(callback))
}
