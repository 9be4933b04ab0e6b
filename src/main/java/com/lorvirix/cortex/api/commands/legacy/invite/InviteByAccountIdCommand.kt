package com.lorvirix.cortex.api.commands.legacy.invite

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Invites to an object by account id; answers the pending connections made.
 */
class InviteByAccountIdCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, accountId: ObjectId, callback: ObjectFaultCallback<List<ObjectInstance>>) {
        val targets = JsonArray().apply { add(JsonObject().apply { addProperty("_id", accountId.toString()) }) }
        helper.api.post(helper.url("$objects/$id/connections"), JsonObject().apply { add("targets", targets) }).enqueue(helper.listCallback(callback))
    }
}
