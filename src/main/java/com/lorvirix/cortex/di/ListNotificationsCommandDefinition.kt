/*
 * Builds a ListNotificationsCommand for Koin, passing it the CommandHelper resolved from the
 * scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.notifications.ListNotificationsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListNotificationsCommandDefinition : Function2<Scope, DefinitionParameters, ListNotificationsCommand> {
    /**
     * Resolution fails with an exception if no CommandHelper is available in the scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        ListNotificationsCommand(scope.get<CommandHelper>())
}
