/*
 * Sends a caught exception's message to the status callback, prefixed with "Error:".
 */
package com.example.bellerel.desktop

internal fun reportError(onStatus: (String) -> Unit, e: Exception) {
    // A null exception message appears as the text null.
    onStatus("Error: ${e.message}")
}
