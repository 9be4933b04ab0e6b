/*
 * Builds an AssetUploader for Koin from the session info, the notification center and a named
 * OkHttp client, all looked up in the given scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object AssetUploaderDefinition : Function2<Scope, DefinitionParameters, AssetUploader> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AssetUploader {
        val sessionInfo: SessionInfo = scope.get()
        val notificationCenter: NotificationCenter = scope.get()
        // The qualifier makes Koin match only the OkHttpClient registered under this name, so an
        // unnamed OkHttpClient definition does not satisfy this lookup.
        val client: OkHttpClient = scope.get(named("okHttpClient3"))
        return AssetUploader(sessionInfo, notificationCenter, client)
    }
}
