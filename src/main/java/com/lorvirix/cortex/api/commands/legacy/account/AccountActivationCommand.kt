package com.lorvirix.cortex.api.commands.legacy.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Verifies an account with the token the backend sent it.
 */
class AccountActivationCommand(private val helper: CommandHelper) {
    fun execute(token: String, callback: ObjectFaultCallback<Boolean>) =
            helper.api.post(helper.url("accounts/$token/activate"), helper.body()).enqueue(helper.doneCallback(callback))
}
