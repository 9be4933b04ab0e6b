/*
 * Builds an AccountActivationCommand for Koin by resolving its single dependency from the given
 * scope, with the type inferred from the constructor parameter; parameters go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.AccountActivationCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountActivationCommandDefinition : Function2<Scope, DefinitionParameters, AccountActivationCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountActivationCommand =
            AccountActivationCommand(scope.get())
}
