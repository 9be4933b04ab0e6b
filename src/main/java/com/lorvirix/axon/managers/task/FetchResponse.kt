package com.lorvirix.axon.managers.task

/**
 * A class to hold the result of a fetch: its data or its fault
 */
internal class FetchResponse<S, F>(val data: S? = null, val fault: F? = null)
