package com.lorvirix.cortex.utils

/**
 * Bound in the Koin module; nothing calls a member of it yet.
 */
class CortexAssert
