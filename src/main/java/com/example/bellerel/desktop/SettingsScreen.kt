/*
 * Shows the settings page: a card with the Google Drive switch, then the face-model block. The
 * switch reads three state holders that DriveAccessBlock remembers and passes to both handlers.
 * Turning it on launches requestDriveAccessFromSettings in a coroutine, and turning it off calls
 * turnOffDriveAccess at once. The switch position, the spinner and the message under the row all
 * follow from those three states.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The Drive switch turned off: the stored Google tokens of this account are dropped, then the flag. */
internal fun turnOffDriveAccess(userEmail: String, driveEnabled: MutableState<Boolean>, statusMessage: MutableState<String>) {
    // This is called straight from the Switch's onCheckedChange, not in a coroutine, so both the
    // revoke and the flag update run on the UI thread before the state changes below.
    DesktopGoogleDriveService.revokeDriveAccess(userEmail)
    updateGoogleDriveAccess(false)
    // These are the state objects remembered in DriveAccessBlock, so setting them recomposes the
    // switch and shows the message under it.
    driveEnabled.value = false
    statusMessage.value = "Google Drive access turned off."
}

/** Screen.Settings: Google Drive access; the face-model block sits below it. */
@Composable
internal fun SettingsScreen(userEmail: String, onBack: () -> Unit) {
    ScreenFrame("Settings", onBack) {
        DriveAccessBlock(userEmail)
        Spacer(Modifier.height(16.dp))
        FaceModelSettingsBlock()
    }
}

@Composable
private fun DriveAccessBlock(userEmail: String) {
    val scope = rememberCoroutineScope()
    // The value is read from isGoogleDriveAccessEnabled only on first composition, because
    // remember has no keys; after that it changes only through the switch handlers.
    val driveEnabled = remember { mutableStateOf(isGoogleDriveAccessEnabled()) }
    // While this is true, the switch is disabled and a spinner is shown, so a second toggle can't
    // start while a request is in flight.
    val isRequesting = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }

    Card(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Google Drive", style = MaterialTheme.typography.h6)
                    // The email is added in parentheses only when it is non-blank, so "...Google
                    // Drive (x@y)." or "...Google Drive.".
                    Text(
                        "Student photos, notice images and the school logo are saved in your Google Drive" +
                            (if (userEmail.isNotBlank()) " ($userEmail)." else "."),
                        style = MaterialTheme.typography.body2
                    )
                }
                if (isRequesting.value) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Switch(
                    checked = driveEnabled.value,
                    enabled = !isRequesting.value,
                    onCheckedChange = { on ->
                        if (on) {
                            // The handler never sets driveEnabled itself, so the switch stays off
                            // until requestDriveAccessFromSettings changes the shared state.
                            scope.launch { requestDriveAccessFromSettings(userEmail, isRequesting, statusMessage, driveEnabled) }
                        } else {
                            turnOffDriveAccess(userEmail, driveEnabled, statusMessage)
                        }
                    }
                )
            }
            // The message starts as "", so this row is hidden until a handler sets some text.
            if (statusMessage.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(statusMessage.value, style = MaterialTheme.typography.body2)
            }
        }
    }
}
