/*
 * Builds a GetConnectionCreatorThumbnailCommand from a DownloadImageCommand and CortexUtils taken
 * from the Koin scope, so the image command is itself created or fetched through Koin first.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCreatorThumbnailCommandFactory: Function2<Scope, DefinitionParameters, GetConnectionCreatorThumbnailCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionCreatorThumbnailCommand {
        // The DownloadImageCommand lookup pulls in its own dependencies, so this succeeds only
        // when those are registered too.
        return GetConnectionCreatorThumbnailCommand(scope.get<DownloadImageCommand>(), scope.get<CortexUtils>())
    }
}
