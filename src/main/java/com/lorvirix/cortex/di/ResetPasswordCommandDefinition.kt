/*
 * Builds a ResetPasswordCommand for Koin from one scope-resolved dependency; scope.get() throws if
 * nothing of the needed type is registered.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.ResetPasswordCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResetPasswordCommandDefinition : Function2<Scope, DefinitionParameters, ResetPasswordCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ResetPasswordCommand =
            ResetPasswordCommand(scope.get())
}
