/*
 * Supplies a new ClassContextMapper to Koin with no dependencies, so both the scope and the
 * parameters go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClassContextMapperDefinition : Function2<Scope, DefinitionParameters, ClassContextMapper> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ClassContextMapper = ClassContextMapper()
}
