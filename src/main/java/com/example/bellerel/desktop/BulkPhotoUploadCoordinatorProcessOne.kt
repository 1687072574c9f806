package com.example.bellerel.desktop

/**
 * Only sets the flag; uploading and status are left unchanged.
 */
fun BulkPhotoUploadCoordinator.markNeedsDrivePermission() { needsDrivePermission = true }
