package com.lorvirix.cortex.model.contextobjects

/**
 * A file property of an object: the content is read at `path` (relative to the API's base URL), or
 * at `url` when the file lives elsewhere.
 */
class Facet(val filename: String, val mime: String, val path: String, val url: String?) : java.io.Serializable
