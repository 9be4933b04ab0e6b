package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * The objects of a collection (or of a list property, `<objects>/<id>/<property>`) whose
 * properties equal those in [execute]'s `where`, or all of them.
 */
class ListObjectsCommand(private val helper: CommandHelper) {
    fun execute(objects: String, where: JsonObject?, callback: ObjectFaultCallback<List<ObjectInstance>>) =
            helper.api.get(helper.url(objects, "where" to where?.toString())).enqueue(helper.listCallback(callback))
}
