/*
 * Builds a ListObjectsCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListObjectsCommandDefinition : Function2<Scope, DefinitionParameters, ListObjectsCommand> {
    /**
     * CreateListObjectCommandDefinition resolves this command as one of its dependencies.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        ListObjectsCommand(scope.get<CommandHelper>())
}
