/*
 * Sends a DELETE to notifications/<type> and passes the backend's outcome to the callback as done
 * or as a fault, through the helper's done callback.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Deletes the signed-in account's notifications of one type.
 */
class ClearNotificationsByTypeCommand(private val helper: CommandHelper) {
    fun execute(type: String, callback: ObjectFaultCallback<Boolean>) =
            helper.api.delete(helper.url("notifications/$type")).enqueue(helper.doneCallback(callback))
}
