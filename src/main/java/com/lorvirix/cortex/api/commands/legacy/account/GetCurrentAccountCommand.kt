/*
 * Sends GET accounts/me and hands the parsed account, or the extracted fault, to the callback.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

/**
 * Reads the account of the current session.
 */
class GetCurrentAccountCommand(private val helper: CommandHelper) {
    /**
     * A body that parses to no Account reaches the callback as null with no fault.
     */
    fun execute(callback: ObjectFaultCallback<Account>) =
            helper.api.get(helper.url("accounts/me")).enqueue(helper.callback(callback) { json: JsonObject -> helper.cortexParser.createObjectInstance(json) as? Account })
}
