package com.lorvirix.axon.utils

import com.lorvirix.cortex.model.Fault

/**
 * A response that could not be turned into a result, with the fault that tells why.
 */
class JsonParseException(val fault: Fault?) : RuntimeException(fault?.message)
