package com.lorvirix.cortex.api.commands.legacy.invite

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Invites to an object by email; answers the pending connections made.
 */
class InviteByEmailCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, email: String, callback: ObjectFaultCallback<List<ObjectInstance>>) {
        val targets = JsonArray().apply { add(JsonObject().apply { addProperty("email", email) }) }
        helper.api.post(helper.url("$objects/$id/connections"), JsonObject().apply { add("targets", targets) }).enqueue(helper.listCallback(callback))
    }
}
