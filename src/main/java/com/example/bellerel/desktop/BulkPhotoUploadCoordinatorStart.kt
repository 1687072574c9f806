package com.example.bellerel.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun start(
    schoolId: String,
    authToken: String,
    userEmail: String
) {
    // The scope is created here and never kept, so nothing can cancel the batch once started.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            BulkPhotoUploadCoordinator.runBatch(schoolId, authToken, userEmail)
        } catch (e: Exception) {
            // Only exceptions are caught. Failure clears uploading and shows the status bar on
            // Main.
            withContext(Dispatchers.Main) {
                BulkPhotoUploadCoordinator.status = "Error: ${e.message ?: "Upload failed"}"
                BulkPhotoUploadCoordinator.uploading = false
                BulkPhotoUploadCoordinator.showStatusBar = true
            }
        }
    }
}
