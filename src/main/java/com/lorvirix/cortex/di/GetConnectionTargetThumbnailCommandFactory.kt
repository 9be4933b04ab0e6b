/*
 * Builds a GetConnectionTargetThumbnailCommand from a DownloadImageCommand and CortexUtils taken
 * from the Koin scope, wired the same way as the creator thumbnail command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionTargetThumbnailCommandFactory: Function2<Scope, DefinitionParameters, GetConnectionTargetThumbnailCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionTargetThumbnailCommand {
        // Resolving DownloadImageCommand here also resolves everything that command needs, so a
        // gap anywhere in that chain fails this call.
        return GetConnectionTargetThumbnailCommand(scope.get<DownloadImageCommand>(), scope.get<CortexUtils>())
    }
}
