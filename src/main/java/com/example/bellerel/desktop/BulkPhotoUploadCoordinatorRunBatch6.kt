package com.example.bellerel.desktop

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

// Each row runs in its own child coroutine; the scope returns once all of them finish.
internal suspend fun BulkPhotoUploadCoordinator.processSnapshot(
    snapshot: List<BulkPhotoRow>,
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
) = coroutineScope {
    // All rows are launched at once, so any cap on parallel work comes from uploadSemaphore. If
    // one child throws, coroutineScope cancels the rest and rethrows.
    snapshot.forEachIndexed { index, row ->
        launch {
            // Every concurrent row shares these counters and the abort flag, which is why they are
            // atomics.
            processRow(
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
    }
}
