/*
 * Supplies Koin with a ListConnectionsCommand, built on the CommandHelper resolved from the
 * current scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.ListConnectionsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListConnectionsCommandFactory: Function2<Scope, DefinitionParameters, ListConnectionsCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ListConnectionsCommand {
        // A missing CommandHelper definition makes this lookup throw.
        return ListConnectionsCommand(scope.get<CommandHelper>())
    }
}
