package com.lorvirix.cortex.model

import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Where the backend is and what is known of the org. The HTTP client reads the base URL (scheme,
 * host and port), the org code and the client key on every request, so a changed environment takes
 * effect at once.
 */
class SessionInfo {
    var baseUrl: String = ""
    var orgCode: String = ""
    var clientKey: String = ""
    var orgId: ObjectId? = null
    var bundleVersion: String? = null
    var schemasETag: String? = null
    var config: Config? = null

    class Config(val enableFileUploadAutoRefreshHeaders: Boolean)
}
