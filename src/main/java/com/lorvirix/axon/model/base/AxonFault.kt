package com.lorvirix.axon.model.base

import com.lorvirix.cortex.model.Fault

/**
 * A fault raised by the study SDK.
 */
class AxonFault(name: String?, code: String, message: String?, path: String?, reason: String?, subfaults: List<Fault>?) :
        Fault(name, code, message, path, reason, subfaults)
