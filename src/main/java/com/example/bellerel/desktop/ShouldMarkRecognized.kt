package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun SnapshotStateList<String>.checkShouldMark(schoolId: String): Boolean {
    // A schoolId marks only once; later calls return false without adding.
    return if (contains(schoolId)) {
        false
    } else {
        add(schoolId)
        true
    }
}
