/*
 * Builds a GetCurrentAccountCommand for Koin, resolving its one constructor dependency from the
 * scope by the parameter's declared type; definition parameters go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetCurrentAccountCommandDefinition : Function2<Scope, DefinitionParameters, GetCurrentAccountCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetCurrentAccountCommand =
            GetCurrentAccountCommand(scope.get())
}
