/*
 * Builds a GetOrgBundleCommand from a CommandHelper and a GetOrgPublicInfoCommand, both resolved
 * from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgBundleCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgBundleCommandDefinition : Function2<Scope, DefinitionParameters, GetOrgBundleCommand> {
    /**
     * GetOrgPublicInfoCommand comes through its own definition, so that definition must be
     * registered as well.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GetOrgBundleCommand(scope.get<CommandHelper>(), scope.get<GetOrgPublicInfoCommand>())
}
