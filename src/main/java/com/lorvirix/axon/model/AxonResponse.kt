/*
 * Carries a result, a Fault, or neither, since both default to null.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.model.Fault

class AxonResponse<D>(val data: D? = null, val fault: Fault? = null)
