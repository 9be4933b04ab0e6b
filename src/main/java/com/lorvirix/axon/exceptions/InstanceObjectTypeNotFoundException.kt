package com.lorvirix.axon.exceptions

/**
 * An object's type (e.g. a step's `c_type`) that the SDK has no class for.
 */
class InstanceObjectTypeNotFoundException(type: String?) : Exception("Unknown object type: $type")
