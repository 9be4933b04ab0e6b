/*
 * Builds a CreateListObjectCommand from two scope dependencies, a CommandHelper and a
 * ListObjectsCommand.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateListObjectCommandDefinition : Function2<Scope, DefinitionParameters, CreateListObjectCommand> {
    /**
     * ListObjectsCommand is resolved from the same scope, so its own definition must also be
     * registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        CreateListObjectCommand(scope.get<CommandHelper>(), scope.get<ListObjectsCommand>())
}
