/*
 * Downloads the files that task steps refer to and saves them into a local folder. download()
 * fetches public information when no user is signed in and group tasks otherwise.
 * getStepsFilesFromTasks expands each step reference, builds steps of the selected types and
 * gathers their file facets through filesFromStep. downloadFiles fetches each facet through the
 * API client by path or over HTTP by URL. Results come back per file as a pair of name and fault,
 * where a null fault means saved or already present, so one failure does not stop the others.
 */
package com.lorvirix.axon.managers.assets

import android.graphics.BitmapFactory
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonResponse
import com.lorvirix.axon.model.step.ConsentSectionStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.utils.AxonLogger
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Facet
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * outputPath is the folder every save writes into, whatever downloadPath is passed to
 * downloadFiles.
 */
class AxonAssetDownloader(
    private val apiClient: ApiClient,
    private val taskManager: UserTaskManager,
    private val axonUtils: AxonUtils2,
    private val outputPath: String
) : AssetDownloader {

    private companion object {
        const val TAG = "AxonAssetDownloader"
    }

    /**
     * Check that a file name resolves to a location inside the given folder
     */
    private fun isInsideFolder(folder: String, name: String): Boolean {
        // Canonical paths resolve "..", "." and symlinks before the prefix test. For example,
        // folder "/data/out" with name "../x" gives "/data/x", which fails the test. An
        // IOException counts as outside, so the name is rejected.
        return try {
            val base = File(folder).canonicalFile
            val target = File(base, name).canonicalFile
            // The trailing separator keeps a sibling such as "/data/outside/x" from matching the
            // base "/data/out".
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            target.path.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    private fun downloadFileFromUrl(url: String): AxonResponse<InputStream> {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()
        return try {
            // An error status or a missing body throws here and is caught below, so it becomes FAULT_DOWNLOAD_FAILED.
            val response = client.newCall(request).execute()
            // use closes the response before the throw, so a failed call does not leave its body
            // open.
            if (!response.isSuccessful) response.use { throw IOException("HTTP ${it.code}") }
            // The body stream stays open and belongs to the caller; downloadFiles closes it in its
            // finally block.
            val inputStream = response.body!!.byteStream()
            AxonResponse(inputStream)
        } catch (e: Exception) {
            AxonResponse(fault = axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED"))
        }
    }

    /**
     * Get a list of files inside the step facet that need to be downloaded
     */
    private fun filesFromStep(step: Step): List<Facet> {
        val result = arrayListOf<Facet>()
        var file: Facet? = null
        // Single-file step types set file, and multi-file types add their whole list. Any other
        // type, including BarcodeScanner even though it passes the filter below, yields an empty
        // list.
        when (step.type) {
            StepType.Instruction -> file = (step as InstructionStep).file
            StepType.ImageChoice -> {
                val files = (step as ImageChoiceStep).files
                result.addAll(files)
            }
            StepType.ImageCapture -> file = (step as ImageCaptureStep).templateFile
            StepType.ConsentSection -> file = (step as ConsentSectionStep).file
            StepType.WebView -> {
                val files = (step as WebViewStep).files
                result.addAll(files)
            }
            else -> Unit
        }

        if (file != null) {
            result.add(file)
        }

        return result
    }

    /**
     * Get a list of step files from the step instances of the list of tasks
     */
    private fun getStepsFilesFromTasks(tasks: List<Task>): List<Facet> {
        val stepObjectFactory = StepObjectFactory()
        val files = arrayListOf<Facet>()

        val filterSteps = listOf(
            StepType.ImageChoice,
            StepType.Instruction,
            StepType.ImageCapture,
            StepType.ConsentSection,
            StepType.BarcodeScanner,
            StepType.WebView
        )

        for (task in tasks) {
            // Files are not deduplicated here. A repeated facet reaches downloadFiles twice and is
            // skipped by the exists check once the first copy is saved.
            val taskSteps = task.steps // This is Reference(s) to a Step (Instance)
            for (taskStep in taskSteps) {
                // Get ObjectInstance from Reference
                val instance = taskStep.expandedObjectReference

                val stepType = instance.stringValueWithPropertyName("c_type")
                // Only the listed types are built into Step objects, chosen by the "c_type" string
                // of the expanded instance.
                if (filterSteps.contains(StepType.getStepTypeFromString(stepType))) {
                    try {
                        val step = stepObjectFactory.createStep(instance)
                        files.addAll(filesFromStep(step))
                    } catch (e: InstanceObjectTypeNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return files
    }


    /**
     * Download all files in the fetched tasks
     */
    override suspend fun download(): AxonResponse<List<Pair<String, Fault?>>> {

        val response = if (apiClient.currentUser == null) {
            taskManager.fetchPublicInformation()
        } else {
            taskManager.fetchGroupTasks()
        }

        return if (response.data != null) {
            val files = getStepsFilesFromTasks(response.data!!.tasks)
            downloadFiles(files, outputPath)
        } else {
            // On a fetch failure, no download is attempted and the fetch fault is passed through
            // unchanged.
            return AxonResponse(null, response.fault)
        }
    }

    /**
     * Loop a list of facet with files to download, download them, save them into the given path
     */
    suspend fun downloadFiles(files: List<Facet>, downloadPath: String): AxonResponse<List<Pair<String, Fault?>>> {

        val downloadedFiles = arrayListOf<Pair<String, Fault?>>()

        for (file in files) {
            val filename = file.filename

            // The name is checked against both folders because existence is tested in downloadPath
            // while saving goes to outputPath. Rejected names get a save fault and are never
            // fetched.
            if (!isInsideFolder(outputPath, filename) || !isInsideFolder(downloadPath, filename)) {
                AxonLogger.log(TAG, "Rejected file name ${file.filename}")
                downloadedFiles.add(
                    Pair(
                        file.filename, axonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR")
                    )
                )
                continue
            }

            // An existing file counts as a success without downloading, so repeated runs fetch
            // only what is missing.
            if (axonUtils.fileExists(downloadPath, filename)) {
                downloadedFiles.add(Pair(file.filename, null))
                continue
            }

            // The fault from either source is dropped. A null stream is reported as
            // FAULT_DOWNLOAD_FAILED just below.
            val inputStream = if (file.url == null) {
                // get file buffer from path
                apiClient.downloadFileAtPath(file.path).data
            } else {
                // try to download directly (external)
                downloadFileFromUrl(file.url!!).data
            }
            if (inputStream == null) {
                downloadedFiles.add(
                    Pair(
                        file.filename, axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED")
                    )
                )
                continue
            }
            try {
                val mime = file.mime

                // Any mime starting with "image" is decoded to a bitmap and saved through
                // saveBitmapFile. Other types are copied byte for byte.
                if (mime.startsWith("image")) {
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    axonUtils.saveBitmapFile(outputPath, filename, bitmap)
                } else {
                    axonUtils.saveInputStreamAsFile(filename, inputStream, outputPath)
                }
                downloadedFiles.add(Pair(file.filename, null))
            } catch (e: Exception) {
                AxonLogger.log(TAG, "Failed downloading file ${file.filename} : ${e.message}")
                downloadedFiles.add(
                    Pair(
                        file.filename, axonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR")
                    )
                )
            } finally {
                // The stream is closed whether the save succeeded or threw.
                inputStream.close()
            }
        }
        // The response always carries the per-file list and no top-level fault, even when every
        // file failed.
        return AxonResponse(downloadedFiles)
    }
}
