package com.lorvirix.cortex.api.commands.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Asks the backend to send a password reset token to [execute]'s email.
 */
class RequestPasswordResetCommand(private val helper: CommandHelper) {
    fun execute(email: String, callback: ObjectFaultCallback<Boolean>) =
            helper.api.post(helper.url("accounts/request-password-reset"), helper.body("email" to email)).enqueue(helper.doneCallback(callback))
}
