/*
 * Builds a GetOrgCommand from a CommandHelper and a GetObjectCommand, both resolved from the
 * scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgCommandDefinition : Function2<Scope, DefinitionParameters, GetOrgCommand> {
    /**
     * GetObjectCommand is resolved through GetObjectCommandDefinition, which in turn needs a
     * CommandHelper.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GetOrgCommand(scope.get<CommandHelper>(), scope.get<GetObjectCommand>())
}
