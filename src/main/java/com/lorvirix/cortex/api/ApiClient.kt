package com.lorvirix.cortex.api

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in account (set by login and registration, cleared by logout) and direct file reads.
 */
class ApiClient(val helper: CommandHelper) {
    @Volatile
    var currentUser: Account? = null

    /**
     * Posts [body] to [path], which signs an account in (login, registration), then reads the
     * account and keeps it as [currentUser].
     */
    fun signIn(path: String, body: JsonObject, getCurrentAccount: GetCurrentAccountCommand, callback: ObjectFaultCallback<Account>) =
            helper.api.post(helper.url(path), body).enqueue(helper.jsonCallback { _, fault ->
                if (fault != null) callback.call(null, fault)
                else getCurrentAccount.execute { account, accountFault ->
                    currentUser = account
                    callback.call(account, accountFault)
                }
            })

    /**
     * Reads the file at [path] (a facet's path, relative to the API's base URL).
     */
    suspend fun downloadFileAtPath(path: String): ApiClientResponse<InputStream, Fault> = withContext(Dispatchers.IO) {
        try {
            val response = helper.api.download(helper.url(path)).execute()
            val fault = helper.tryExtractFault(response)
            if (fault != null) ApiClientResponse(fault = fault) else ApiClientResponse(response.body()?.byteStream())
        } catch (e: IOException) {
            ApiClientResponse<InputStream, Fault>(fault = helper.exceptionFault(e))
        }
    }
}
