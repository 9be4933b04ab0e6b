/*
 * Builds a ClearNotificationsCommand for Koin by taking its single CommandHelper dependency from
 * the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClearNotificationsCommandDefinition : Function2<Scope, DefinitionParameters, ClearNotificationsCommand> {
    /**
     * Scope.get throws if the scope cannot resolve a CommandHelper, so that definition must be
     * registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        ClearNotificationsCommand(scope.get<CommandHelper>())
}
