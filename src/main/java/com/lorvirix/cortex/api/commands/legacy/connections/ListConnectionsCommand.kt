package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * The connections the signed-in account made or was offered, in [execute]'s state ("pending",
 * "active", "rejected") or all.
 */
class ListConnectionsCommand(private val helper: CommandHelper) {
    fun execute(state: String?, callback: ObjectFaultCallback<List<ObjectInstance>>) =
            helper.api.get(helper.url("connections", "state" to state)).enqueue(helper.listCallback(callback))
}
