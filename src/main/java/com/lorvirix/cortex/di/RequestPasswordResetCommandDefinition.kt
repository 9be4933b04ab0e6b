/*
 * Builds a RequestPasswordResetCommand for Koin with one dependency looked up in the scope by
 * type; the definition parameters are not consulted.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RequestPasswordResetCommandDefinition : Function2<Scope, DefinitionParameters, RequestPasswordResetCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RequestPasswordResetCommand =
            RequestPasswordResetCommand(scope.get())
}
