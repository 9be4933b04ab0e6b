/*
 * Reads one connection with GET connections/<id> and hands it on as an object instance, or hands
 * on the fault.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

class GetConnectionCommand(private val helper: CommandHelper) {
    /**
     * An empty body reaches the callback as null with no fault.
     */
    fun execute(id: ObjectId, callback: ObjectFaultCallback<ObjectInstance>) =
            helper.api.get(helper.url("connections/$id")).enqueue(helper.instanceCallback(callback))
}
