/*
 * Passes a ready-made status line to the callback on the main dispatcher.
 */
package com.example.bellerel.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the callback has run on the main dispatcher, so a background coroutine can call
 * it.
 */
internal suspend fun reportResultStatus(
    onStatus: (String) -> Unit, successCount: Int,
    failureCount: Int,
    status: String
) = withContext(Dispatchers.Main) {

    onStatus(status)

}
