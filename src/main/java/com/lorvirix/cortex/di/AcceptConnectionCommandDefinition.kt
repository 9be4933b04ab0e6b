/*
 * Builds an AcceptConnectionCommand for Koin, resolving its one constructor argument from the
 * calling scope by the parameter's declared type; definition parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.connections.AcceptConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AcceptConnectionCommandDefinition : Function2<Scope, DefinitionParameters, AcceptConnectionCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AcceptConnectionCommand =
            AcceptConnectionCommand(scope.get())
}
