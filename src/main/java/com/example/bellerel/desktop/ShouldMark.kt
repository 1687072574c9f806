package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun shouldMark(attended: SnapshotStateList<String>, id: String): Boolean {
    var shouldMark = false
    // Adding before marking makes later scans return false until the id is removed.
    if (id !in attended) {
        attended.add(id)
        shouldMark = true
    }
    return shouldMark
}

internal fun SnapshotStateList<String>.checkShouldMark(id: String): Boolean {
    // An id marks only once; later calls return false without adding.
    return if (contains(id)) {
        false
    } else {
        add(id)
        true
    }
}
