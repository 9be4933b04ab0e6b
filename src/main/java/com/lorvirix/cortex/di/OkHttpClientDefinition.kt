/*
 * Builds an OkHttpClient whose requests pass through a HeaderInterceptor made from the scope's
 * SessionInfo, with cookies handled by a PersistentCookieJar.
 */
package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.api.HeaderInterceptor
import com.lorvirix.cortex.api.persistentcookiejar.PersistentCookieJar
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.lorvirix.cortex.model.SessionInfo
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OkHttpClientDefinition : Function2<Scope, DefinitionParameters, OkHttpClient> {
    /**
     * Each call creates a new interceptor, cookie cache and persistor, and Scope.get throws unless
     * both SessionInfo and Application can be resolved.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor(scope.get<SessionInfo>()))
            .cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(scope.get<Application>())))
            .build()
}
