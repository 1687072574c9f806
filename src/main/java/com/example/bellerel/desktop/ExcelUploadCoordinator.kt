@file:JvmName("ExcelUploadCoordinatorKt")

package com.example.bellerel.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs Excel student uploads in an app-wide coroutine scope.
 */
object ExcelUploadCoordinator {
    var isUploading by mutableStateOf(false)
        private set

    var status by mutableStateOf("")
        private set

    /** Counts the uploads started, so an older upload's cleanup can tell a newer one's status apart. */
    private var uploadsStarted = 0

    /** Same rules as [formatExcelUploadStatus]. */
    fun displayStatus(): String = formatExcelUploadStatus(status)

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope and blocking later uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * @return true if a new upload was started, false if one is already running
     */
    @Synchronized
    fun start(file: File, schoolId: String, authToken: String): Boolean {
        // @Synchronized makes this check and the set below atomic, so two concurrent callers
        // cannot both start an upload.
        if (isUploading) return false

        isUploading = true
        status = "Reading Excel file..."
        val upload = ++uploadsStarted

        scope.launch {
            try {
                processExcelFile(file, schoolId, authToken) { message ->
                    status = message
                }

                withContext(Dispatchers.Main) {
                    // Keep any final message left by the processing callback. Only replace an
                    // empty status or the initial reading message.
                    if (status.isBlank() || status.startsWith("Reading")) {
                        status = "Upload complete"
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    status = "Error: ${e.message ?: "Upload failed"}"
                }
            } finally {
                // Cleared before the delay, so a new upload may start while the old final status
                // is still shown.
                withContext(Dispatchers.Main) {
                    isUploading = false
                }
            }

            // Keep the final status visible for a while, then clear it unless a new upload started
            delay(8000)

            withContext(Dispatchers.Main) {
                // If a new upload started during the delay, keep its status.
                if (upload == uploadsStarted) {
                    status = ""
                }
            }
        }

        return true
    }
}

fun formatExcelUploadStatus(raw: String): String {
    if (raw.isBlank()) return ""
    return when {
        raw.startsWith("Uploading students") -> raw
        // For example, "Uploading 3/10" becomes "Uploading students 3/10".
        raw.startsWith("Uploading ") -> "Uploading students ${raw.removePrefix("Uploading ")}"
        else -> raw
    }
}
