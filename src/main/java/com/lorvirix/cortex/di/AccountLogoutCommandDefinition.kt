/*
 * Builds an AccountLogoutCommand for Koin from one dependency looked up in the scope by type; a
 * missing registration makes scope.get() throw.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountLogoutCommandDefinition : Function2<Scope, DefinitionParameters, AccountLogoutCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLogoutCommand =
            AccountLogoutCommand(scope.get())
}
