/*
 * Creates an InviteByEmailCommand for Koin, wiring in the CommandHelper found in the resolving
 * scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByEmailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByEmailCommandFactory : Function2<Scope, DefinitionParameters, InviteByEmailCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByEmailCommand {
        // Fails with a Koin error if no CommandHelper is available in this scope.
        return InviteByEmailCommand(scope.get<CommandHelper>())
    }
}
