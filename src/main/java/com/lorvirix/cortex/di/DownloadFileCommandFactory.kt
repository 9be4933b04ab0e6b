/*
 * Supplies Koin with a DownloadFileCommand whose only dependency, a CommandHelper, comes from the
 * resolving scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadFileCommandFactory: Function2<Scope, DefinitionParameters, DownloadFileCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DownloadFileCommand {
        // A missing CommandHelper definition makes this lookup throw.
        return DownloadFileCommand(scope.get<CommandHelper>())
    }
}
