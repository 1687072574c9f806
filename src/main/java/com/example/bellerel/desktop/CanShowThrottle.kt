package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap

// Throttles repeated sightings of the same id to one per 2.5 seconds
internal fun checkCanShow(item: String, nowMs: Long, lastShown: SnapshotStateMap<String, Long>): Boolean {
    if (item.isEmpty()) return false
    // Unseen ids default to 0, so they pass whenever nowMs exceeds 2500.
    val last = lastShown[item] ?: 0L
    // Strict comparison: exactly 2500 ms later is still suppressed.
    return if (nowMs - last > 2500) {
        lastShown[item] = nowMs
        true
    } else {
        false
    }
}
