/*
 * Builds a RegisterAccountCommand for Koin, resolving all three constructor arguments from the
 * scope by their declared types; definition parameters are not read at all.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.RegisterAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RegisterAccountCommandDefinition : Function2<Scope, DefinitionParameters, RegisterAccountCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegisterAccountCommand =
            RegisterAccountCommand(scope.get(), scope.get(), scope.get())
}
