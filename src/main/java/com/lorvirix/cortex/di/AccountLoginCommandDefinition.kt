package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountLoginCommandDefinition : Function2<Scope, DefinitionParameters, AccountLoginCommand> {
    /**
     * Each get() infers its type from the matching constructor parameter position.
     */
    override fun invoke(p1: Scope, p2: DefinitionParameters): AccountLoginCommand =
            AccountLoginCommand(p1.get(), p1.get(), p1.get())
}
