/*
 * Switches to the main dispatcher to run the status callback, then resumes the calling coroutine.
 */
package com.example.bellerel.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportStatusOnMain(onStatus: (String) -> Unit, status: String) =
    withContext(Dispatchers.Main) { onStatus(status) }
