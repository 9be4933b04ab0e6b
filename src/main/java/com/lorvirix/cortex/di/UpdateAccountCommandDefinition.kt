/*
 * Builds an UpdateAccountCommand for Koin, filling its three constructor arguments via
 * scope.get(), each resolved by its declared parameter type; parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.UpdateAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateAccountCommandDefinition : Function2<Scope, DefinitionParameters, UpdateAccountCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdateAccountCommand =
            UpdateAccountCommand(scope.get(), scope.get(), scope.get())
}
