/*
 * Builds a GetOrgPublicInfoCommand for Koin, passing it the CommandHelper resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgPublicInfoCommandDefinition : Function2<Scope, DefinitionParameters, GetOrgPublicInfoCommand> {
    /**
     * GetOrgBundleCommandDefinition resolves this command as one of its dependencies.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GetOrgPublicInfoCommand(scope.get<CommandHelper>())
}
