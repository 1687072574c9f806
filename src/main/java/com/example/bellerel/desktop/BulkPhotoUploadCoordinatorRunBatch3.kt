package com.example.bellerel.desktop

/**
 * Changes only the status; uploading and the counts stay as they are.
 */
fun BulkPhotoUploadCoordinator.announceFaceModelDownload() { status = "Downloading face model…" }
