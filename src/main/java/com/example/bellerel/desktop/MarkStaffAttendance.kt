/*
 * Announces a found staff member by voice when voice is enabled, then records their attendance
 * remotely. On failure it removes the id from the attended list on the main dispatcher.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markStaffAttendance(
    foundName: String,
    schoolId: String,
    found: Staff,
    authToken: String,
    userRole: UserRole,
    isVoiceEnabled: MutableState<Boolean>,
    attended: SnapshotStateList<String>,
    id: String,
) {
    try {
        // If speak throws, the marking call is skipped and the catch path runs.
        if (isVoiceEnabled.value) speak(foundName)
        markStaffAtt(schoolId, found, authToken, userRole)
    } catch (e: Exception) {
        // Cancellation is rethrown, so it ends the coroutine and the id stays in the list.
        if (e is CancellationException) throw e
        // Marking failed: drop the id so a later scan can try again
        withContext(Dispatchers.Main) {
            removeAttendedOnMain(attended, id)
        }
    }
}
