package com.lorvirix.cortex.api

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
