package com.example.bellerel.desktop

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/**
 * Passes every argument to processOne unchanged and in the same order. The counters, mutex,
 * semaphore and abort flag are the same instances for every row.
 */
internal suspend fun BulkPhotoUploadCoordinator.processRow(
    index: Int,
    row: BulkPhotoRow,
    schoolId: String,
    authToken: String,
    email: String,
    embedSession: FaceEmbedSession,
    embedMutex: Mutex,
    uploadSemaphore: Semaphore,
    permissionAbort: AtomicBoolean,
    success: AtomicInteger,
    failed: AtomicInteger,
    noFace: AtomicInteger,
    done: AtomicInteger,
    total: Int,
) {
    processOne(
        index,
        row,
        schoolId,
        authToken,
        email,
        embedSession,
        embedMutex,
        uploadSemaphore,
        permissionAbort,
        success,
        failed,
        noFace,
        done,
        total,
    )
}
