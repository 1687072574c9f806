/*
 * Rate-limits how often each id may be shown, using a shared snapshot map of last-shown times that
 * is updated only when a check passes.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun canShow(
    nowMs: Long,
    lastSeenAt: SnapshotStateMap<String, Long>,
    id: String,
): Boolean {
    // A missing id counts as time 0. The gap must be strictly over 2500 ms, so times of 1000 and
    // then 3500 fail.
    val ok = nowMs - (lastSeenAt[id] ?: 0L) > 2500L
    if (ok) lastSeenAt[id] = nowMs
    return ok
}

// Throttles repeated sightings of the same id to one per 2.5 seconds
internal fun checkCanShow(item: String, nowMs: Long, lastShown: SnapshotStateMap<String, Long>): Boolean {
    if (item.isEmpty()) return false
    val last = lastShown[item] ?: 0L
    return if (nowMs - last > 2500) {
        lastShown[item] = nowMs
        true
    } else {
        false
    }
}
