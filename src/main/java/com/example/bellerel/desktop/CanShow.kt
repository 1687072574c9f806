package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun canShow(
    nowMs: Long,
    lastSeenAt: SnapshotStateMap<String, Long>,
    id: String,
): Boolean {
    // Unseen ids compare against 0; seen at 1000, now 3500 gives 2500, rejected.
    val ok = nowMs - (lastSeenAt[id] ?: 0L) > 2500L
    if (ok) lastSeenAt[id] = nowMs
    return ok
}
