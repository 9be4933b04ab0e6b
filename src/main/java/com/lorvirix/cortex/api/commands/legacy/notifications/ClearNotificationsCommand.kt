/*
 * Sends a DELETE to the notifications collection itself, with no type segment. The outcome reaches
 * the callback as done or as a fault.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Deletes all of the signed-in account's notifications.
 */
class ClearNotificationsCommand(private val helper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<Boolean>) =
            helper.api.delete(helper.url("notifications")).enqueue(helper.doneCallback(callback))
}
