/*
 * Tests two building blocks directly, not through commands: CommandHelper.tryExtractFault, which
 * turns error responses into faults, and PersistentCookieJar, which keeps cookies in memory and in
 * SharedPreferences. CortexTestBase supplies Koin, the Application and the Backend URL.
 */
package com.lorvirix.cortex

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.persistentcookiejar.PersistentCookieJar
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.lorvirix.cortex.model.LocalFault
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.get
import retrofit2.Response

/** The rules the jobs rest on: reading faults from answers, and keeping cookies. */
class CortexRulesTest : CortexTestBase() {

    @Test
    fun faultsAreReadFromErrorBodies() {
        val helper = get<CommandHelper>()
        val json = "application/json".toMediaType()
        // Builds a Retrofit error response with a JSON media type and the given status, so only
        // the body and status vary between cases.
        fun fault(status: Int, body: String) = helper.tryExtractFault(Response.error<Any>(status, body.toResponseBody(json)))

        // A fault body with name, code, message and path; its inner faults array becomes
        // subfaults.
        val nested = fault(400, """{"object":"fault","name":"validation","code":"kValidationError","message":"Invalid","path":"c_name",
            "faults":[{"object":"fault","code":"kRequired","message":"Required","path":"c_name.first"}]}""")!!
        assertEquals(listOf("validation", "kValidationError", "Invalid", "c_name"), listOf(nested.name, nested.code, nested.message, nested.path))
        assertEquals(listOf("kRequired" to "c_name.first"), nested.subfaults!!.map { it.code to it.path })

        // A body that is not JSON gives an HTTPFault with kHTTPError and the response status.
        val bare = fault(503, "<html>unavailable</html>") as LocalFault.HTTPFault
        assertEquals("kHTTPError" to 503, bare.code to bare.status)
        // JSON that is not a fault object also gives an HTTPFault carrying the status.
        assertEquals(404, (fault(404, """{"object":"list","data":[]}""") as LocalFault.HTTPFault).status)
    }

    @Test
    fun persistentCookiesOutliveTheJarAndExpiredOnesAreDropped() {
        val url = backend.baseUrl.toHttpUrl()
        // Each call builds a new jar over the same SharedPreferences, so a fresh jar shows only
        // what was persisted.
        fun jar() = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(app))
        fun names(jar: PersistentCookieJar) = jar.loadForRequest(url).map { "${it.name}=${it.value}" }
        val first = jar()
        // Max-Age gives both cookies an expiry, which makes them persistent.
        first.saveFromResponse(url, listOf("sid=one; Path=/; Max-Age=600", "pref=dark; Path=/; Max-Age=600").map { Cookie.parse(url, it)!! })
        assertEquals(listOf("sid=one", "pref=dark"), names(first))
        // sid is deleted; a session-only pref replaces the persisted one, on disk too
        first.saveFromResponse(url, listOf("sid=; Path=/; Max-Age=0", "pref=light; Path=/").map { Cookie.parse(url, it)!! })
        assertEquals(listOf("pref=light"), names(first))
        // A fresh jar loads nothing: sid has expired, and the persisted pref was replaced by a
        // session-only cookie.
        assertEquals(emptyList<String>(), names(jar()))
    }
}
