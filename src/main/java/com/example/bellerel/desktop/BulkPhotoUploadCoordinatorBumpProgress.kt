package com.example.bellerel.desktop

/**
 * Counts are overwritten, not added to; status shows only successes, e.g. "3/10 uploaded".
 */
fun BulkPhotoUploadCoordinator.bumpProgress(success: Int, failed: Int, total: Int) {
    uploadedCount = success; failedCount = failed
    status = "$success/$total uploaded"
}
