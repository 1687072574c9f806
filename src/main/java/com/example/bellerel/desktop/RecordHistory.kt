package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun recordHistory(
    latestStudent: MutableState<String>,
    name: String,
    history: SnapshotStateList<RecognitionHistory>,
    time: String
) {
    latestStudent.value = name
    // Move an existing entry for this name to the top instead of duplicating it
    history.firstOrNull { it.name == name }?.let { history.remove(it) }
    // Newest first, so index 0 is always the latest recognition.
    history.add(0, RecognitionHistory(name, time))
    // Keep at most 20 entries
    if (history.size > 20) {
        // One add exceeds the cap by one at most, so dropping one suffices.
        history.removeAt(history.lastIndex)
    }
}
