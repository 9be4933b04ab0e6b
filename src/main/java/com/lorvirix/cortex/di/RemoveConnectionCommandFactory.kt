/*
 * Builds a RemoveConnectionCommand for Koin from the CommandHelper available in the scope being
 * resolved.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.RemoveConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RemoveConnectionCommandFactory: Function2<Scope, DefinitionParameters, RemoveConnectionCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RemoveConnectionCommand {
        // Fails with a Koin resolution error if the scope lacks a CommandHelper.
        return RemoveConnectionCommand(scope.get<CommandHelper>())
    }
}
