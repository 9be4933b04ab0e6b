/*
 * Builds a GetOrgSchemasCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgSchemasCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgSchemasCommandDefinition : Function2<Scope, DefinitionParameters, GetOrgSchemasCommand> {
    /**
     * Resolution fails with an exception if no CommandHelper is available.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GetOrgSchemasCommand(scope.get<CommandHelper>())
}
