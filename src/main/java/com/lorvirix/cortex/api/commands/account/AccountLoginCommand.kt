package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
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
    fun execute(email: String, password: String, callback: ObjectFaultCallback<Account>) {
        val body = helper.body("email" to email, "password" to password)
        helper.api.post(helper.url("accounts/login"), body).enqueue(helper.callback(ObjectFaultCallback<JsonObject> { _, fault ->
            if (fault != null) callback.call(null, fault)
            else getCurrentAccount.execute { account, accountFault ->
                apiClient.currentUser = account
                callback.call(account, accountFault)
            }
        }) { json: JsonObject -> json })
    }
}
