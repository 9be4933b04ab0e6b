package com.lorvirix.axon

import com.lorvirix.axon.di.axonModule
import com.lorvirix.cortex.CortexTestBase
import com.lorvirix.cortex.di.cortexModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Before

/** Koin with both SDK modules and the SDK started against the backend stand-in, as the app does. */
abstract class AxonTestBase : CortexTestBase() {
    override val modules get() = listOf(cortexModule, axonModule)

    @Before
    fun startAxon() = assertNull(runBlocking { Axon.start(app, backend.baseUrl, backend.orgCode, backend.clientKey) })

    companion object {
        const val PUBLIC_TASK = "5f1a0000000000000000d001"
    }
}
