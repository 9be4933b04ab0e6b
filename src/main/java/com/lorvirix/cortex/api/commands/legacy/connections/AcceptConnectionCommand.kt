/*
 * Posts an empty body to connections/<id>/accept. The answer reaches the callback parsed into an
 * object instance, or as the fault.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Accepts a pending connection offered to the signed-in account.
 */
class AcceptConnectionCommand(private val helper: CommandHelper) {
    /**
     * The id enters the path through its toString.
     */
    fun execute(id: ObjectId, callback: ObjectFaultCallback<ObjectInstance>) =
            helper.api.post(helper.url("connections/$id/accept"), helper.body()).enqueue(helper.instanceCallback(callback))
}
