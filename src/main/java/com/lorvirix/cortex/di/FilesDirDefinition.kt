/*
 * Resolves the Android application's private files directory for Koin, and androidApplication()
 * needs an Android context registered when Koin starts.
 */
package com.lorvirix.cortex.di

import java.io.File
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FilesDirDefinition : Function2<Scope, DefinitionParameters, File> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): File = scope.androidApplication().filesDir
}
