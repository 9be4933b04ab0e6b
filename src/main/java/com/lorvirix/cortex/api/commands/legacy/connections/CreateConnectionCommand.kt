package com.lorvirix.cortex.api.commands.legacy.connections

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Shares an object with targets (`{"_id"}` of an account, `{"email"}` or `{"team"}`); answers
 * the pending connections made.
 */
class CreateConnectionCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, targets: JsonArray, callback: ObjectFaultCallback<List<ObjectInstance>>) =
            helper.api.post(helper.url("$objects/$id/connections"), JsonObject().apply { add("targets", targets) }).enqueue(helper.listCallback(callback))
}
