/*
 * Builds a CreateObjectCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateObjectCommandDefinition : Function2<Scope, DefinitionParameters, CreateObjectCommand> {
    /**
     * Resolution fails with an exception if no CommandHelper is available.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        CreateObjectCommand(scope.get<CommandHelper>())
}
