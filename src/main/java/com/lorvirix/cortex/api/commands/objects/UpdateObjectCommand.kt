/*
 * Sends a PUT to <objects>/<id> with the given properties as the body. The helper's instance
 * callback turns the answer into an object instance or a fault.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Sets the given properties of an object; answers the whole object.
 */
class UpdateObjectCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, properties: JsonObject, callback: ObjectFaultCallback<ObjectInstance>) =
            helper.api.put(helper.url("$objects/$id"), properties).enqueue(helper.instanceCallback(callback))
}
