/*
 * Holds a signed consent document's Uri, URL, file name and optional signing date, and is
 * Serializable.
 */
package com.lorvirix.axon.model.study

import android.net.Uri
import java.io.Serializable
import java.util.Date

class SignedConsentInfo(val uri: Uri, val url: String, val fileName: String, val signedDate: Date?) : Serializable {

    data class Builder(
            var uri: Uri? = null,
            var url: String? = null,
            var filename: String? = null,
            var date: Date? = null
    ) {
        /**
         * Throws NullPointerException if uri, url or filename was never set; date may stay null.
         */
        fun build() = SignedConsentInfo(
                uri!!,
                url!!,
                filename!!,
                date
        )
    }
}
