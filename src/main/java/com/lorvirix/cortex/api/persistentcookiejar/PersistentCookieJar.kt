package com.lorvirix.cortex.api.persistentcookiejar

import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A cookie jar whose persistent cookies outlive the app: they are saved as they arrive and loaded
 * when the jar is made. Expired cookies, and persistent ones that a session cookie replaces, are
 * dropped from both.
 */
class PersistentCookieJar(private val cache: SetCookieCache, private val persistor: SharedPrefsCookiePersistor) : CookieJar {

    init {
        cache.addAll(persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        persistor.saveAll(cookies.filter { it.persistent })
        persistor.removeAll(cookies.filterNot { it.persistent })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val (expired, valid) = cache.partition { it.expiresAt < System.currentTimeMillis() }
        cache.removeAll(expired)
        persistor.removeAll(expired)
        return valid.filter { it.matches(url) }
    }
}
