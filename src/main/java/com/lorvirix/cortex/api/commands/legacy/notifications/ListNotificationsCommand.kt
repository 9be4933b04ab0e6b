/*
 * Fetches the notifications collection with a GET. The helper's list callback turns the answer
 * into object instances, or into a fault, for the callback.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * The signed-in account's notifications.
 */
class ListNotificationsCommand(private val helper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<List<ObjectInstance>>) =
            helper.api.get(helper.url("notifications")).enqueue(helper.listCallback(callback))
}
