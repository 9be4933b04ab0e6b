/*
 * Builds an UpdateOrgCommand from a CommandHelper and an UpdateObjectCommand, both resolved from
 * the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.UpdateOrgCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateOrgCommandDefinition : Function2<Scope, DefinitionParameters, UpdateOrgCommand> {
    /**
     * UpdateObjectCommand is resolved through UpdateObjectCommandDefinition, which in turn needs a
     * CommandHelper.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        UpdateOrgCommand(scope.get<CommandHelper>(), scope.get<UpdateObjectCommand>())
}
