package com.lorvirix.cortex.api

import com.lorvirix.cortex.model.SessionInfo
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds the URLs of the API, `<baseUrl>/<orgCode>/v2/<path>`, from the session info as it is at
 * the time of the call.
 */
class HttpClient(private val sessionInfo: SessionInfo) {
    fun url(path: String, vararg query: Pair<String, String?>): String {
        val builder = sessionInfo.baseUrl.toHttpUrl().newBuilder()
                .addPathSegment(sessionInfo.orgCode).addPathSegment("v2").addPathSegments(path.trimStart('/'))
        query.forEach { (name, value) -> if (value != null) builder.addQueryParameter(name, value) }
        return builder.build().toString()
    }
}
