/*
 * Runs the same access request from settings. It keeps the driveEnabled toggle and the stored
 * access flag matched to the result, both true on Granted and both false otherwise. Every path
 * leaves a status message, because the settings screen stays open and does not close.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal suspend fun requestDriveAccessFromSettings(
    userEmail: String,
    isRequesting: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    driveEnabled: MutableState<Boolean>
) {
    isRequesting.value = true
    // This text shows while requestDriveAccess waits for the browser sign-in, and every result
    // replaces it.
    statusMessage.value = "Opening browser for Google sign-in..."

    when (val result = DesktopGoogleDriveService.requestDriveAccess(userEmail)) {
        DesktopGoogleDriveService.DriveAccessResult.Granted -> {
            updateGoogleDriveAccess(true)
            driveEnabled.value = true
            statusMessage.value = "Google Drive access granted."
        }
        DesktopGoogleDriveService.DriveAccessResult.CredentialsMissing -> {
            // Any result other than Granted turns both the toggle and the stored access off.
            driveEnabled.value = false
            updateGoogleDriveAccess(false)
            statusMessage.value = "Google credentials.json not found."
        }
        is DesktopGoogleDriveService.DriveAccessResult.Failed -> {
            driveEnabled.value = false
            updateGoogleDriveAccess(false)
            statusMessage.value = result.message
        }
    }

    // If the request throws, this line is skipped and isRequesting stays true.
    isRequesting.value = false
}
