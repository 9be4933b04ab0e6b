package com.lorvirix.cortex.api

import com.lorvirix.cortex.model.SessionInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the client key of the current session info to every request (the session itself travels
 * as a cookie).
 */
class HeaderInterceptor(private val sessionInfo: SessionInfo) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(chain.request().newBuilder().header(CLIENT_KEY_HEADER, sessionInfo.clientKey).build())

    companion object {
        const val CLIENT_KEY_HEADER = "Lorvirix-Client-Key"
    }
}
