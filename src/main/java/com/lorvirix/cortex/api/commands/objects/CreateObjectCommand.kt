package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * Creates an object in a collection (e.g. "c_studies"). A file property given as a facet
 * (`{"object":"facet","filename","mime"}`) comes back with its upload descriptor.
 */
class CreateObjectCommand(private val helper: CommandHelper) {
    fun execute(objects: String, properties: JsonObject, callback: ObjectFaultCallback<ObjectInstance>) =
            helper.api.post(helper.url(objects), properties).enqueue(helper.instanceCallback(callback))
}
