/*
 * Removes the first occurrence of the id and returns false if it was absent.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun removeAttendedOnMain(attended: SnapshotStateList<String>, id: String): Boolean {
    return attended.remove(id)
}
