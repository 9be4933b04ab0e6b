/*
 * Creates a CreateConnectionCommand for Koin, handing it the CommandHelper found in the resolving
 * scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.CreateConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Matches Koin's definition shape, scope first and parameters second, so it can be passed straight
 * into a module declaration.
 */
object CreateConnectionCommandFactory: Function2<Scope, DefinitionParameters, CreateConnectionCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateConnectionCommand {
        return CreateConnectionCommand(scope.get<CommandHelper>())
    }
}
