package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

/**
 * Changes properties of the signed-in account and keeps the answer as the current user. Downloaded
 * images are dropped, as the account's image may have changed under the same path.
 */
class UpdateAccountCommand(private val helper: CommandHelper, private val apiClient: ApiClient, private val assetManager: AssetManager) {
    fun execute(properties: JsonObject, callback: ObjectFaultCallback<Account>) =
            helper.api.put(helper.url("accounts/me"), properties).enqueue(helper.callback(ObjectFaultCallback<Account> { account, fault ->
                if (account != null) {
                    apiClient.currentUser = account
                    assetManager.clear()
                }
                callback.call(account, fault)
            }) { json: JsonObject -> helper.cortexParser.createObjectInstance(json) as? Account })
}
