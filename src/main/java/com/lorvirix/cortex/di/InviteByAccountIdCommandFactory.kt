/*
 * Produces an InviteByAccountIdCommand for Koin, passing it the CommandHelper resolved from the
 * supplied scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByAccountIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Matches Koin's two-argument definition shape, so it can be handed to a module declaration.
 */
object InviteByAccountIdCommandFactory : Function2<Scope, DefinitionParameters, InviteByAccountIdCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByAccountIdCommand {
        return InviteByAccountIdCommand(scope.get<CommandHelper>())
    }
}
