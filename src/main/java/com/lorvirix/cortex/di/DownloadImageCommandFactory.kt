/*
 * Builds a DownloadImageCommand from a CommandHelper and an AssetManager, both resolved from the
 * Koin scope passed in.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadImageCommandFactory: Function2<Scope, DefinitionParameters, DownloadImageCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DownloadImageCommand {
        // Arguments follow the constructor's order, helper first and asset manager second.
        return DownloadImageCommand(scope.get<CommandHelper>(), scope.get<AssetManager>())
    }
}
