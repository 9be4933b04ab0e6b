package com.lorvirix.cortex.model.primitives

import java.io.Serializable

/**
 * The `_id` of an object.
 */
data class ObjectId(private val value: String) : Serializable {
    fun stringRepresentation() = value

    override fun toString() = value
}
