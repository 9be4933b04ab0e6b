/*
 * Creates an UploadImageCommand for Koin whose only dependency is an AssetUploader resolved from
 * the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UploadImageCommandFactory: Function2<Scope, DefinitionParameters, UploadImageCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UploadImageCommand {
        // Throws through Koin if no AssetUploader definition is visible here.
        return UploadImageCommand(scope.get<AssetUploader>())
    }
}
