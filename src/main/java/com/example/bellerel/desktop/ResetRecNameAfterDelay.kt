/*
 * Waits three seconds, then restores the scanning label on the main dispatcher. Cancelling during
 * the delay leaves the label unchanged.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun resetRecNameAfterDelay(scanningLabel: String, recName: MutableState<String>) {
    delay(3000)
    withContext(Dispatchers.Main) {
        resetRecNameOnMain(recName, scanningLabel)
    }
}
