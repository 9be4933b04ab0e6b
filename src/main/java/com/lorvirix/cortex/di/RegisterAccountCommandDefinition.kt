package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.RegisterAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RegisterAccountCommandDefinition : Function2<Scope, DefinitionParameters, RegisterAccountCommand> {
    /**
     * Reordering constructor parameters changes which types these three get() calls resolve.
     */
    override fun invoke(p1: Scope, p2: DefinitionParameters): RegisterAccountCommand =
            RegisterAccountCommand(p1.get(), p1.get(), p1.get())
}
