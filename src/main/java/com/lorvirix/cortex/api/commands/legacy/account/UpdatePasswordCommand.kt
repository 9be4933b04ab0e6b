/*
 * Posts the current password as "current" and the new one as "password" to
 * accounts/me/update-password. Success gives true, and a failed response gives its fault.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Changes the signed-in account's password; the current one must be given.
 */
class UpdatePasswordCommand(private val helper: CommandHelper) {
    fun execute(currentPassword: String, newPassword: String, callback: ObjectFaultCallback<Boolean>) =
            helper.api.post(helper.url("accounts/me/update-password"), helper.body("current" to currentPassword, "password" to newPassword))
                    .enqueue(helper.doneCallback(callback))
}
