/*
 * Runs two requests in sequence. A POST adds the entry to the list property, then
 * ListObjectsCommand reloads that same path with no filter, so the callback always gets the whole
 * list.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Adds an entry to a list property of an object, then answers the whole list.
 */
class CreateListObjectCommand(private val helper: CommandHelper, private val listObjects: ListObjectsCommand) {
    fun execute(objects: String, id: ObjectId, listProperty: String, properties: JsonObject, callback: ObjectFaultCallback<List<ObjectInstance>>) {
        // ObjectId prints its raw value: objects "c_studies", id abc and property "c_steps" give
        // c_studies/abc/c_steps.
        val path = "$objects/$id/$listProperty"
        helper.api.post(helper.url(path), properties).enqueue(helper.instanceCallback { _, fault ->
            if (fault != null) callback.call(null, fault) else listObjects.execute(path, null, callback)
        })
    }
}
