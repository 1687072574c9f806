package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Main so every read-copy-write of items happens on one thread.
 */
internal suspend fun setRow(index: Int, student: Student?, statusText: String, progress: Int) {
    withContext(Dispatchers.Main) {
        val list = BulkPhotoUploadCoordinator.items.toMutableList()
        // Out-of-range indices are ignored silently instead of throwing.
        if (index !in list.indices) return@withContext
        val old = list[index]
        // A null student keeps the row's existing student.
        list[index] = old.copy(
            student = student ?: old.student,
            statusText = statusText,
            progress = progress
        )
        // Assigning a new list, rather than mutating, publishes the change as one replacement.
        BulkPhotoUploadCoordinator.items = list
    }
}
