package com.example.bellerel.desktop

/**
 * Unlike markNeedsDrivePermission, this also stops uploading and replaces the status.
 */
fun BulkPhotoUploadCoordinator.markDrivePermissionRequired() {
    uploading = false; needsDrivePermission = true
    status = "Google Drive permission required"
}
