package com.lorvirix.cortex.api.persistentcookiejar.cache

import okhttp3.Cookie

/**
 * The cookies in memory; a cookie replaces the one of the same name, domain and path.
 */
class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    @Synchronized
    fun addAll(newCookies: Collection<Cookie>) = newCookies.forEach { cookies[key(it)] = it }

    @Synchronized
    fun removeAll(old: Collection<Cookie>) = old.forEach { cookies.remove(key(it)) }

    @Synchronized
    override fun iterator() = cookies.values.toList().iterator()

    companion object {
        fun key(cookie: Cookie) = "${cookie.name}@${cookie.domain}${cookie.path}"
    }
}
