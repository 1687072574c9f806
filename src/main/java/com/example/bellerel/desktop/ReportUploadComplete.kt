/*
 * Formats a bulk upsert result's success and failure counts into a completion status line.
 */
package com.example.bellerel.desktop

internal fun reportUploadComplete(
    onStatus: (String) -> Unit,
    result: StudentDataSync.BulkExcelUpsertResult
) {
    onStatus("Upload complete! Success: ${result.successCount}, Failed: ${result.failureCount}")
}
