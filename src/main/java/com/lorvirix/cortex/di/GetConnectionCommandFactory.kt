/*
 * Creates a GetConnectionCommand for Koin by resolving its CommandHelper from the given scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.GetConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCommandFactory: Function2<Scope, DefinitionParameters, GetConnectionCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionCommand {
        // Throws through Koin if the scope cannot supply a CommandHelper.
        return GetConnectionCommand(scope.get<CommandHelper>())
    }
}
