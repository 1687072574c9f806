/*
 * Asks the desktop Drive service for access on behalf of a user and mirrors progress and errors in
 * Compose state that the dialog reads. The suspend function sets the requesting flag, clears the
 * old status, and waits for the service result. On success it records access and calls
 * onAccessGranted, then onDismiss; the other results leave a message for the dialog to show. The
 * dialog starts that function in the caller's scope and disables Allow while the flag is true, so
 * the same MutableState objects must go to both.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must run in a coroutine, which the dialog provides through scope.launch. The caller owns
 * isRequesting and statusMessage, and this function writes to them.
 */
internal suspend fun requestDriveAccessFromDialog(
    userEmail: String,
    onAccessGranted: () -> Unit,
    onDismiss: () -> Unit,
    isRequesting: MutableState<Boolean>,
    statusMessage: MutableState<String>
) {
    isRequesting.value = true
    // Clearing first removes the previous attempt's error, because the dialog draws statusMessage
    // only when it is not blank.
    statusMessage.value = ""

    // The when handles Granted, CredentialsMissing and Failed, and only Failed carries its own
    // message text.
    when (val result = DesktopGoogleDriveService.requestDriveAccess(userEmail)) {
        DesktopGoogleDriveService.DriveAccessResult.Granted -> {
            // Access is recorded before either callback runs.
            updateGoogleDriveAccess(true)
            onAccessGranted()
            onDismiss()
        }
        DesktopGoogleDriveService.DriveAccessResult.CredentialsMissing ->
            statusMessage.value = "credentials.json not found. Settings se configure karein."
        is DesktopGoogleDriveService.DriveAccessResult.Failed ->
            statusMessage.value = result.message
    }

    // If requestDriveAccess throws, this line is skipped, isRequesting stays true and Allow stays
    // disabled.
    isRequesting.value = false
}

/**
 * The "Google Drive access" dialog: message, the last attempt's error, and Allow, which runs
 * requestDriveAccessFromDialog (on success onAccessGranted, then onDismiss). Cancel and clicking
 * outside call onDismiss. The request runs in the screen's scope, so closing the dialog does not
 * cancel it.
 */
@Composable
internal fun DrivePermissionDialog(
    message: String,
    userEmail: String,
    scope: CoroutineScope,
    isRequesting: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    onAccessGranted: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Google Drive access") },
        text = {
            Column {
                Text(message)
                // A blank status draws no error line, so a retry hides the old error as soon as it
                // starts.
                if (statusMessage.value.isNotBlank()) Text(statusMessage.value, color = MaterialTheme.colors.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !isRequesting.value, onClick = {
                scope.launch {
                    // The button reads isRequesting for its enabled flag, so it ignores further
                    // clicks while a request is running.
                    requestDriveAccessFromDialog(userEmail, onAccessGranted, onDismiss, isRequesting, statusMessage)
                }
            }) { Text(if (isRequesting.value) "Waiting for Google..." else "Allow") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
