package com.lorvirix.cortex.api.commands.account

import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

/**
 * Signs in (the backend answers with the session cookie), then reads the account and keeps it as
 * the API client's current user.
 */
class AccountLoginCommand(private val helper: CommandHelper, private val apiClient: ApiClient, private val getCurrentAccount: GetCurrentAccountCommand) {
    fun execute(email: String, password: String, callback: ObjectFaultCallback<Account>) =
            apiClient.signIn("accounts/login", helper.body("email" to email, "password" to password), getCurrentAccount, callback)
}
