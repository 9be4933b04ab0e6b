/*
 * Supplies a CortexAssert built with no arguments to Koin, ignoring both the scope and the
 * definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.utils.CortexAssert
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexAssertDefinition : Function2<Scope, DefinitionParameters, CortexAssert> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CortexAssert = CortexAssert()
}
