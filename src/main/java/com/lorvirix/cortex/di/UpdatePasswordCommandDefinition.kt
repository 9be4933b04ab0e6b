/*
 * Builds an UpdatePasswordCommand for Koin from a single dependency resolved in the scope by type;
 * definition parameters play no part.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.UpdatePasswordCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdatePasswordCommandDefinition : Function2<Scope, DefinitionParameters, UpdatePasswordCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdatePasswordCommand =
            UpdatePasswordCommand(scope.get())
}
