package com.example.bellerel.desktop

/**
 * Ends the batch like a download failure; only the message differs.
 */
fun BulkPhotoUploadCoordinator.reportFaceModelLoadFailed() {
    uploading = false
    status = "Error: Face model failed to load. Face attendance will not work. Retry after the model downloads."
}
