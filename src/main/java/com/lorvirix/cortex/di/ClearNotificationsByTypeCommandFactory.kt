/*
 * Builds a ClearNotificationsByTypeCommand for Koin by taking its single CommandHelper dependency
 * from the scope the definition is resolved in.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsByTypeCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClearNotificationsByTypeCommandFactory : Function2<Scope, DefinitionParameters, ClearNotificationsByTypeCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ClearNotificationsByTypeCommand {
        // Fails with a Koin resolution error if no CommandHelper definition is visible from this
        // scope.
        return ClearNotificationsByTypeCommand(scope.get<CommandHelper>())
    }
}
