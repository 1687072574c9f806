package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun SnapshotStateList<String>.checkShouldMark(id: String): Boolean {
    // An id marks only once; later calls return false without adding.
    return if (contains(id)) {
        false
    } else {
        add(id)
        true
    }
}
