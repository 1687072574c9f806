/*
 * Waits 2.5 seconds, then sets the latest-student text back to "Scanning...".
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showScanningAfterDelay(latestStudent: MutableState<String>) {
    // If the coroutine is cancelled during this wait, the text is not reset.
    delay(2500)
    latestStudent.value = "Scanning..."
}
