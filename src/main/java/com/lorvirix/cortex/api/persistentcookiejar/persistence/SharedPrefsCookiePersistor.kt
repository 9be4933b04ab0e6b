/*
 * Writes and reads cookies under the same keys SetCookieCache uses. A cookie with the same name,
 * domain and path therefore overwrites its stored copy.
 */
package com.lorvirix.cortex.api.persistentcookiejar.persistence

import android.content.Context
import android.content.SharedPreferences
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps cookies in the app's shared preferences, each as its domain and its Set-Cookie text.
 */
class SharedPrefsCookiePersistor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    /**
     * Each stored value must hold a tab, as saveAll writes it. Cookie.parse answers null for text
     * it rejects, and mapNotNull drops those cookies.
     */
    fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { value ->
        val (domain, text) = (value as String).split('\t', limit = 2)
        Cookie.parse("http://$domain/".toHttpUrl(), text)
    }

    /**
     * Kotlin's apply fills the editor. The trailing apply() belongs to the editor and writes
     * without waiting.
     */
    fun saveAll(cookies: Collection<Cookie>) = prefs.edit().apply {
        cookies.forEach { putString(SetCookieCache.key(it), "${it.domain}\t$it") }
    }.apply()

    fun removeAll(cookies: Collection<Cookie>) = prefs.edit().apply {
        cookies.forEach { remove(SetCookieCache.key(it)) }
    }.apply()
}
