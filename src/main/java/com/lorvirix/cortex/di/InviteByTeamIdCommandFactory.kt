/*
 * Creates an InviteByTeamIdCommand for Koin by resolving its CommandHelper from the given scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByTeamIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByTeamIdCommandFactory : Function2<Scope, DefinitionParameters, InviteByTeamIdCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByTeamIdCommand {
        // Throws through Koin when the scope has no CommandHelper definition to return.
        return InviteByTeamIdCommand(scope.get<CommandHelper>())
    }
}
