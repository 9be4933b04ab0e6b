/*
 * Posts the token and the new password to accounts/reset-password. The callback gets true on
 * success, or else the fault taken from the response.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Sets a new password with a reset token.
 */
class ResetPasswordCommand(private val helper: CommandHelper) {
    fun execute(token: String, password: String, callback: ObjectFaultCallback<Boolean>) =
            helper.api.post(helper.url("accounts/reset-password"), helper.body("token" to token, "password" to password)).enqueue(helper.doneCallback(callback))
}
