/*
 * Assembles a ContentDownloaderCommand from three services looked up in the current Koin scope:
 * the command helper, the bundle manager and the schema manager.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ContentDownloaderCommandFactory: Function2<Scope, DefinitionParameters, ContentDownloaderCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ContentDownloaderCommand {
        // Each get resolves on its own, so all three types must be registered or creation of the
        // command fails.
        return ContentDownloaderCommand(scope.get<CommandHelper>(), scope.get<BundleManager>(), scope.get<SchemaManager>())
    }
}
