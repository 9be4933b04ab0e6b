/*
 * Bitmaps by path, unbounded; storing a known path replaces its image.
 */
package com.lorvirix.cortex

import android.graphics.Bitmap

/**
 * Images already downloaded, by their content path.
 */
class AssetManager {
    /**
     * Read and written only under this object's lock.
     */
    private val images = HashMap<String, Bitmap>()

    @Synchronized
    fun image(path: String): Bitmap? = images[path]

    @Synchronized
    fun store(path: String, image: Bitmap) {
        images[path] = image
    }

    @Synchronized
    fun clear() = images.clear()
}
