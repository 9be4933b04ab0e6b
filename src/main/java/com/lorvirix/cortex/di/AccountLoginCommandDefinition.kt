/*
 * Builds an AccountLoginCommand for Koin, filling its three constructor arguments with
 * scope.get(), each resolved by its own declared parameter type; definition parameters are
 * ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountLoginCommandDefinition : Function2<Scope, DefinitionParameters, AccountLoginCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLoginCommand =
            AccountLoginCommand(scope.get(), scope.get(), scope.get())
}
