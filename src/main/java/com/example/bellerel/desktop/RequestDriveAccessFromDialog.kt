package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal suspend fun requestDriveAccessFromDialog(
    userEmail: String,
    onAccessGranted: () -> Unit,
    onDismiss: () -> Unit,
    isRequesting: MutableState<Boolean>,
    statusMessage: MutableState<String>
) {
    // Clears any earlier error so only this attempt's outcome shows; on success the message stays
    // empty.
    isRequesting.value = true
    statusMessage.value = ""

    when (val result = DesktopGoogleDriveService.requestDriveAccess(userEmail)) {
        DesktopGoogleDriveService.DriveAccessResult.Granted -> {
            updateGoogleDriveAccess(true)
            onAccessGranted()
            onDismiss()
        }
        // On failure the stored access flag is left unchanged and the dialog stays open to show
        // the message.
        DesktopGoogleDriveService.DriveAccessResult.CredentialsMissing ->
            statusMessage.value = "credentials.json not found. Settings se configure karein."
        is DesktopGoogleDriveService.DriveAccessResult.Failed ->
            statusMessage.value = result.message
    }

    isRequesting.value = false
}
