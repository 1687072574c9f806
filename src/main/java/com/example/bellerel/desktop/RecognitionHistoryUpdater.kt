package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Moves the recognized name to the top of the history, keeping at most 20 entries.
 */
fun updateRecognitionHistory(
    foundName: String,
    history: SnapshotStateList<RecognitionHistory>,
    time: String,
    recName: MutableState<String>
) {
    recName.value = foundName
    // Removing the earlier entry keeps each name listed once.
    history.find { it.name == foundName }?.let { history.remove(it) }
    history.add(0, RecognitionHistory(foundName, time, true))
    // Each call adds one entry, so dropping one keeps 20.
    if (history.size > 20) history.removeAt(history.lastIndex)
}
