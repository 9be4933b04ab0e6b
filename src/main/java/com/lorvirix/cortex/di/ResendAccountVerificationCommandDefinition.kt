/*
 * Builds a ResendAccountVerificationCommand for Koin, taking its single constructor dependency
 * from the scope by the parameter's type; the definition parameters are left unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.ResendAccountVerificationCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResendAccountVerificationCommandDefinition : Function2<Scope, DefinitionParameters, ResendAccountVerificationCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ResendAccountVerificationCommand =
            ResendAccountVerificationCommand(scope.get())
}
