package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Deletes a connection that the signed-in account made or holds.
 */
class RemoveConnectionCommand(private val helper: CommandHelper) {
    fun execute(id: ObjectId, callback: ObjectFaultCallback<Boolean>) =
            helper.api.delete(helper.url("connections/$id")).enqueue(helper.doneCallback(callback))
}
