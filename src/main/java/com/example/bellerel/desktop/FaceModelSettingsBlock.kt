/*
 * Renders the face-model card entirely from the shared FaceModelDownloadManager object and keeps
 * no state of its own. It rereads the model's state from disk once, then shows the manager's
 * status text, a progress bar while downloading, any last error, and buttons to download or reset
 * and download again.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Settings screen's face-model block: status, download and re-download (FaceModelDownloadManager). */
@Composable
internal fun FaceModelSettingsBlock() {
    val manager = FaceModelDownloadManager
    // Keyed on Unit, so the disk check runs once each time the block enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { manager.refreshFromDisk() }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Face recognition model", style = MaterialTheme.typography.h6)
            Text("Used by face attendance and the photo upload.", style = MaterialTheme.typography.body2)
            Spacer(Modifier.height(8.dp))
            Text(manager.settingsStatusText())
            if (manager.status == FaceModelDownloadManager.Status.Downloading) {
                // progressPercent runs from 0 to 100, and the indicator takes a fraction, so 45 is
                // shown as 0.45.
                LinearProgressIndicator(progress = manager.progressPercent / 100f, modifier = Modifier.fillMaxWidth())
            }
            manager.lastError?.let { Text(it, color = MaterialTheme.colors.error) }
            Spacer(Modifier.height(8.dp))
            Row {
                // Download is also off in the Active state, while Re-download needs only
                // canStartDownload, so an active model can still be replaced.
                Button(
                    onClick = { manager.startDownload() },
                    enabled = manager.canStartDownload() && manager.status != FaceModelDownloadManager.Status.Active
                ) { Text("Download") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { manager.resetAndRedownload() }, enabled = manager.canStartDownload()) {
                    Text("Re-download")
                }
            }
        }
    }
}
