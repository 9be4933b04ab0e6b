package com.lorvirix.cortex.api.commands.account

import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.callbacks.ObjectFaultCallback

/**
 * Ends the session (the backend expires its cookie) and forgets the current user.
 */
class AccountLogoutCommand(private val apiClient: ApiClient) {
    fun execute(callback: ObjectFaultCallback<Boolean>) {
        val helper = apiClient.helper
        helper.api.post(helper.url("accounts/me/logout"), helper.body()).enqueue(helper.doneCallback { done, fault ->
            if (fault == null) apiClient.currentUser = null
            callback.call(done, fault)
        })
    }
}
