package com.lorvirix.cortex.model.bundle

import com.google.gson.JsonObject

/**
 * The org's localization bundle, as last downloaded.
 */
class BundleManager {
    var bundle: JsonObject? = null
}
