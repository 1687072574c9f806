package com.example.bellerel.desktop

/**
 * Clears uploading so the batch ends here; the counts are left untouched.
 */
fun BulkPhotoUploadCoordinator.reportFaceModelDownloadFailed() {
    uploading = false
    status = "Error: Face model download failed. Face attendance will not work. Check internet and retry."
}
