/*
 * Writes a download percentage into the shared status text, so 42 becomes "Downloading face model…
 * 42%".
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

private suspend fun showModelDownloadProgress(progress: Int, uploadStatus: MutableState<String>) {
    uploadStatus.value = "Downloading face model… $progress%"
}
