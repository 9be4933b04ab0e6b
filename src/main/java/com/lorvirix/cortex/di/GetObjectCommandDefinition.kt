/*
 * Builds a GetObjectCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetObjectCommandDefinition : Function2<Scope, DefinitionParameters, GetObjectCommand> {
    /**
     * GetOrgCommandDefinition also resolves this command from the scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GetObjectCommand(scope.get<CommandHelper>())
}
