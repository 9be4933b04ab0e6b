package com.lorvirix.axon.flask.utils.appprefs

import android.content.Context
import android.content.SharedPreferences
import android.view.View

/**
 * The app's own settings, kept in a SharedPreferences file: the preferred locale, the main tab last
 * chosen, and the environment (base URL, org code, client key) the app talks to.
 */
class PatientAppPreferences(context: Context) {

    private companion object {
        const val FILE_NAME = "patient_app_preferences"
        const val PREFERRED_LOCALE = "preferred_locale"
        const val CURRENT_MAIN_TAB_ID = "current_main_tab_id"
        const val BASE_URL = "base_url"
        const val ORG_CODE = "org_code"
        const val CLIENT_KEY = "client_key"
        const val RECENT_ENVIRONMENTS = "recent_environments"
        const val MAX_RECENT_ENVIRONMENTS = 5
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** A study locale code such as "en_US"; null until the user has chosen one. */
    var preferredLocale: String?
        get() = preferences.getString(PREFERRED_LOCALE, null)
        set(value) = preferences.edit().putString(PREFERRED_LOCALE, value).apply()

    /** The menu id of the main screen's tab last chosen; View.NO_ID until one is. */
    var currentMainTabId: Int
        get() = preferences.getInt(CURRENT_MAIN_TAB_ID, View.NO_ID)
        set(value) = preferences.edit().putInt(CURRENT_MAIN_TAB_ID, value).apply()

    val baseUrl: String?
        get() = preferences.getString(BASE_URL, null)

    val orgCode: String?
        get() = preferences.getString(ORG_CODE, null)

    val clientKey: String?
        get() = preferences.getString(CLIENT_KEY, null)

    /** True when a base URL, an org code and a client key are all stored. */
    val hasStoredConfiguration: Boolean
        get() = !baseUrl.isNullOrEmpty() && !orgCode.isNullOrEmpty() && !clientKey.isNullOrEmpty()

    fun storeConfiguration(baseUrl: String, orgCode: String, clientKey: String) {
        preferences.edit()
            .putString(BASE_URL, baseUrl)
            .putString(ORG_CODE, orgCode)
            .putString(CLIENT_KEY, clientKey)
            .apply()
    }

    /**
     * The environments the environment picker returned, newest first, each as its base URL, org
     * code and client key.
     */
    val recentEnvironments: List<List<String>>
        get() = preferences.getString(RECENT_ENVIRONMENTS, null)
            ?.lines()
            ?.map { it.split('\t') }
            ?.filter { it.size == 3 }
            ?: emptyList()

    fun addRecentEnvironment(baseUrl: String, orgCode: String, clientKey: String) {
        val environment = listOf(baseUrl, orgCode, clientKey)
        val environments = listOf(environment) + recentEnvironments.filter { it != environment }
        preferences.edit()
            .putString(
                RECENT_ENVIRONMENTS,
                environments.take(MAX_RECENT_ENVIRONMENTS).joinToString("\n") { it.joinToString("\t") }
            )
            .apply()
    }
}
