package com.example.bellerel.desktop

/**
 * noFaceCount reaches only lastReport, never the status text.
 */
fun BulkPhotoUploadCoordinator.finishBatch(successCount: Int, failedCountValue: Int, total: Int, noFaceCount: Int) {
    uploadedCount = successCount; failedCount = failedCountValue
    lastReport = BulkPhotoUploadReport(total, successCount, failedCountValue, noFaceCount)
    uploading = false
    // For example, "Paused for Drive permission. 7/10 uploaded".
    status = if (needsDrivePermission) "Paused for Drive permission. $successCount/$total uploaded" else "$successCount/$total uploaded"
}
