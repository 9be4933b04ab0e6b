/*
 * Builds a DeleteObjectCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DeleteObjectCommandDefinition : Function2<Scope, DefinitionParameters, DeleteObjectCommand> {
    /**
     * Resolution fails with an exception if no CommandHelper is available.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        DeleteObjectCommand(scope.get<CommandHelper>())
}
