/*
 * Pairs a numeric weight with a textual weight type.
 */
package com.lorvirix.cortex.blegattsample

data class MarsdenWeight(val weight: Float, val weightType: String)
