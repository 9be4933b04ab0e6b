package com.lorvirix.cortex.api.commands.legacy.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Asks the backend to send the signed-in account a new verification token.
 */
class ResendAccountVerificationCommand(private val helper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<Boolean>) =
            helper.api.post(helper.url("accounts/me/resend-verification"), helper.body()).enqueue(helper.doneCallback(callback))
}
