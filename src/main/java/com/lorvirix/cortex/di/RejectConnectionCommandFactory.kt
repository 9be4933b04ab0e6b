/*
 * Creates a RejectConnectionCommand for Koin, handing it the CommandHelper found in the resolving
 * scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.RejectConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Matches Koin's definition shape, scope first and parameters second, for use inside a module
 * declaration.
 */
object RejectConnectionCommandFactory: Function2<Scope, DefinitionParameters, RejectConnectionCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RejectConnectionCommand {
        return RejectConnectionCommand(scope.get<CommandHelper>())
    }
}
