package com.lorvirix.axon.managers.assets

import com.lorvirix.axon.model.AxonResponse
import com.lorvirix.cortex.model.Fault

/**
 * Downloads the files of the study's steps: each file name with its fault, or null when saved.
 */
interface AssetDownloader {
    suspend fun download(): AxonResponse<List<Pair<String, Fault?>>>
}
