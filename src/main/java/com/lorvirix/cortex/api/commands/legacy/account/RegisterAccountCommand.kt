package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

/**
 * Creates an account from [execute]'s properties (email, name, ...) and password. The backend
 * signs the new account in and sends it a verification token; the account is then read and kept as
 * the API client's current user.
 */
class RegisterAccountCommand(private val helper: CommandHelper, private val apiClient: ApiClient, private val getCurrentAccount: GetCurrentAccountCommand) {
    fun execute(properties: JsonObject, password: String, callback: ObjectFaultCallback<Account>) =
            apiClient.signIn("accounts/register", properties.deepCopy().apply { addProperty("password", password) }, getCurrentAccount, callback)
}
