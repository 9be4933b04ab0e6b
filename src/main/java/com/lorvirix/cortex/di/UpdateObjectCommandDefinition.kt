/*
 * Builds an UpdateObjectCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateObjectCommandDefinition : Function2<Scope, DefinitionParameters, UpdateObjectCommand> {
    /**
     * UpdateOrgCommandDefinition resolves this command as one of its dependencies.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        UpdateObjectCommand(scope.get<CommandHelper>())
}
