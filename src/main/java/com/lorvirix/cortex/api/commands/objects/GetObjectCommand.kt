/*
 * Fetches one object with a GET on <objects>/<id>. The helper's instance callback turns the answer
 * into an object instance or a fault.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

class GetObjectCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, callback: ObjectFaultCallback<ObjectInstance>) =
            helper.api.get(helper.url("$objects/$id")).enqueue(helper.instanceCallback(callback))
}
