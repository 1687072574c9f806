/*
 * Keeps Compose state for a background batch that gives each photo row a face embedding, a Drive
 * upload and a remote student patch, and exposes it to the UI as counters, row statuses and a
 * status line. start resets that state under a lock and launches runBatch on an IO scope. runBatch
 * checks Drive access, readies the face model, opens one shared embed session and runs processOne
 * for every row at once. processOne serialises embedding through a mutex, bounds uploads with a
 * semaphore, and stops further work once any upload needs Drive permission, through a shared
 * AtomicBoolean. Worker writes to the shared state are switched to the Main dispatcher.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.eschoolrpg.shared.Student
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Runs bulk Drive upload + face embedding + remote persist in the background.
 *
 * Flow per photo: face embedding first (one at a time), then Drive upload
 * (limited parallelism), then one remote patch per student (Drive + embedding together).
 */
object BulkPhotoUploadCoordinator {
    /**
     * Set true only by start; cleared by finishBatch, the exception handler and the early exits
     * for Drive permission and face model failures. It guards start, clearIfIdle and
     * dismissStatusBar.
     */
    var isUploading by mutableStateOf(false)
        private set
    var status by mutableStateOf("")
        private set
    /**
     * setRow replaces this list by index, so rows keep the order the batch was started with.
     */
    var items by mutableStateOf<List<BulkPhotoRow>>(emptyList())
        private set
    /**
     * Set only by finishBatch, so it stays null when a batch ends early through a permission,
     * model or exception path.
     */
    var lastReport by mutableStateOf<BulkPhotoUploadReport?>(null)
        private set

    /**
     * Raised by either Drive permission path; lowered by start, clearIfIdle and
     * consumeDrivePermissionRequest.
     */
    var needsDrivePermission by mutableStateOf(false)
        private set

    /**
     * Counts rows whose remote save also succeeded, not just the Drive upload.
     */
    var uploadedCount by mutableStateOf(0)
        private set
    var failedCount by mutableStateOf(0)
        private set

    var totalCount by mutableStateOf(0)
        private set

    var showStatusBar by mutableStateOf(false)
        private set

    /**
     * A non-blank status always wins; with a blank status during a run it falls back to the
     * counter text, e.g. "3/10 uploaded".
     */
    fun displayStatus(): String = when {
        status.isNotBlank() -> status
        isUploading -> if (totalCount > 0) "$uploadedCount/$totalCount uploaded" else ""
        else -> ""
    }

    fun progressFraction(): Float {
        // With no total it returns a fixed 0.05 while running, else 0. Otherwise finished rows
        // over total: 4 uploaded and 1 failed of 10 gives 0.5. Rows left waiting for permission
        // count in neither, so a paused batch stays below 1.
        if (totalCount <= 0) return if (isUploading) 0.05f else 0f
        return ((uploadedCount + failedCount).toFloat() / totalCount).coerceIn(0f, 1f)
    }

    fun dismissStatusBar() {
        // The bar cannot be hidden while a batch runs.
        if (isUploading) return
        showStatusBar = false
    }

    fun clearIfIdle() {
        if (isUploading) return
        items = emptyList()
        status = ""
        lastReport = null
        uploadedCount = 0
        failedCount = 0
        totalCount = 0
        needsDrivePermission = false
        showStatusBar = false
    }

    fun consumeDrivePermissionRequest() {
        needsDrivePermission = false
    }

    /**
     * The lock keeps two callers from both passing the isUploading check; isUploading is already
     * true before runBatch starts.
     */
    @Synchronized
    fun start(
        rows: List<BulkPhotoRow>,
        schoolId: String,
        authToken: String,
        userEmail: String?,
    ): Boolean {
        if (isUploading) return false
        if (rows.isEmpty()) return false
        isUploading = true
        needsDrivePermission = false
        // Every row restarts at Queued and 0, and runBatch later reads this list as its snapshot.
        items = rows.map { it.copy(status = "Queued", progress = 0) }
        totalCount = rows.size
        uploadedCount = 0
        failedCount = 0
        showStatusBar = true
        status = "0/${rows.size} uploaded"
        // start returns true without waiting. The catch only replaces the status, leaving rows,
        // counters and lastReport where they stopped.
        scope.launch {
            try {
                runBatch(schoolId, authToken, userEmail)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    status = "Error: ${e.message ?: "Upload failed"}"
                    isUploading = false
                    showStatusBar = true
                }
            }
        }
        return true
    }

    /**
     * SupervisorJob keeps one failed batch from cancelling the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun runBatch(
        schoolId: String,
        authToken: String,
        userEmail: String?,
    ) {
        // A blank email is treated the same as none.
        val email = userEmail?.takeIf { it.isNotBlank() }
        // Checked before any model work, so a missing grant ends the run with every row still
        // Queued.
        if (!DesktopGoogleDriveService.canUpload(email)) {
            withContext(Dispatchers.Main) {
                showStatusBar = true
                markDrivePermissionRequired()
            }
            return
        }

        // At least one permit, so a profile value of zero or below still lets uploads run one at a
        // time.
        val uploadParallel = DesktopRamProfile.current.bulkUploadParallel.coerceAtLeast(1)
        val uploadSemaphore = Semaphore(uploadParallel)
        val embedMutex = Mutex()
        val permissionAbort = AtomicBoolean(false)
        val success = AtomicInteger(0)
        val failed = AtomicInteger(0)
        val noFace = AtomicInteger(0)
        val done = AtomicInteger(0)
        // Indexes into this snapshot are the same indexes setRow uses on items.
        val snapshot: List<BulkPhotoRow> = items
        val total = snapshot.size

        withContext(Dispatchers.Main) {
            status = "Preparing face model..."
            if (!FaceOnnxModels.isReady()) announceFaceModelDownload()
        }

        val modelReady = FaceModelDownloadManager.ensureReady()
        if (!modelReady) {
            withContext(Dispatchers.Main) {
                showStatusBar = true
                reportFaceModelDownloadFailed()
            }
            return
        }

        // A model or session failure ends the batch before any row starts, leaving every row
        // Queued and no report.
        val embedSession = FaceEmbedSession.openOrNull()
        if (embedSession == null) {
            withContext(Dispatchers.Main) {
                showStatusBar = true
                reportFaceModelLoadFailed()
            }
            return
        }

        try {
            // coroutineScope waits for every async child; a child that throws cancels its siblings
            // and rethrows into start's catch once the finally has closed the session.
            coroutineScope {
                val jobs =
                    snapshot.mapIndexed { index, row ->
                        async {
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
                    }
                jobs.awaitAll()
            }
        } finally {
            // runCatching drops a failure from close, so it cannot replace an exception from the
            // rows.
            runCatching { embedSession.close() }
        }

        val successCount = success.get()
        val failedCountValue = failed.get()
        val noFaceCount = noFace.get()
        withContext(Dispatchers.Main) {
            finishBatch(successCount, failedCountValue, total, noFaceCount, permissionAbort.get())
        }

        // Rows patch with touchVersion = false, so the data version is touched once per batch,
        // only if some save succeeded; a failure here is ignored.
        if (successCount > 0) {
            runCatching { StudentDataSync.touchStudentDataVersion(schoolId, authToken) }
        }
    }

    private suspend fun processOne(
        index: Int,
        row: BulkPhotoRow,
        schoolId: String,
        authToken: String,
        email: String?,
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
        // Rows scheduled after an abort return here and keep their Queued status.
        if (permissionAbort.get()) return

        setRow(index, "Generating embedding...", 25)
        // The embed session is shared, so embeddings are generated one at a time.
        val outcome =
            embedMutex.withLock {
                if (permissionAbort.get()) {
                    // An abort that arrived while waiting on the mutex skips embedding; an
                    // embedding error is treated like no face, and the photo is still uploaded.
                    FaceEmbedOutcome(null, false)
                } else {
                    runCatching {
                        embedSession.embedOutcome(row.file, allowCenterCrop = false)
                    }.getOrElse { FaceEmbedOutcome(null, false) }
                }
            }
        val faceDetected = outcome.faceDetected
        // With no embedding, the student later keeps whatever encrypted embedding it already had.
        val encryptedEmbedding =
            outcome.embedding?.let { embedding ->
                encryptFaceData(embedding)
            }

        // Rechecked because another row may have set the abort during embedding. Such rows count
        // as neither success nor failure.
        if (permissionAbort.get()) {
            setRow(index, "Waiting for Drive permission", 0)
            return
        }

        setRow(index, "Uploading image...", 60)
        val upload =
            uploadSemaphore.withPermit {
                // A row stopped by the abort while waiting for a permit waits for permission too.
                if (permissionAbort.get()) {
                    DesktopGoogleDriveService.DriveUploadResult.PermissionRequired
                } else {
                    DesktopGoogleDriveService.uploadStudentPhoto(row.file, row.srNo, email)
                }
            }

        when (upload) {
            DesktopGoogleDriveService.DriveUploadResult.PermissionRequired -> {
                // The first PermissionRequired sets the shared flag; rows still waiting on the
                // mutex or a permit then stop, while uploads already past their check finish
                // normally.
                permissionAbort.set(true)
                withContext(Dispatchers.Main) {
                    needsDrivePermission = true
                    showStatusBar = true
                    status =
                        "Allow access to Google Drive in the sign-in window that opened, then tap Start upload again."
                }
                setRow(index, "Waiting for Drive permission", 0)
                return
            }
            is DesktopGoogleDriveService.DriveUploadResult.Failed -> {
                // bumpProgress rewrites the status line each time, replacing any permission
                // message shown earlier.
                failed.incrementAndGet()
                bumpProgress(done, success.get(), failed.get(), total)
                setRow(index, "Failed (upload)", 0)
                return
            }
            is DesktopGoogleDriveService.DriveUploadResult.Success -> {
                val driveId = upload.fileId
                // A Success with a blank file id is counted as an upload failure.
                if (driveId.isBlank()) {
                    failed.incrementAndGet()
                    bumpProgress(done, success.get(), failed.get(), total)
                    setRow(index, "Failed (upload)", 0)
                    return
                }

                // Only the image id and embedding change; the other student fields are sent as the
                // row had them.
                val updatedStudent =
                    row.student.copy(
                        profileImageId = driveId,
                        faceEmbeddingEncrypted = encryptedEmbedding ?: row.student.faceEmbeddingEncrypted,
                    )

                setRow(index, "Saving...", 85)
                val saved =
                    StudentDataSync.patchStudentPhotoRemote(
                        schoolId = schoolId,
                        authToken = authToken,
                        student = updatedStudent,
                        touchVersion = false,
                    )

                // A saved row without a detected face counts in both success and noFace, so noFace
                // never exceeds success.
                if (saved) {
                    success.incrementAndGet()
                    if (!faceDetected) noFace.incrementAndGet()
                    bumpProgress(done, success.get(), failed.get(), total)
                    val lbl =
                        if (!faceDetected) "Submitted (no face detected)" else "Submitted"
                    // Passing the updated student lets the row show the new image id.
                    setRow(index, lbl, 100, updatedStudent)
                } else {
                    failed.incrementAndGet()
                    bumpProgress(done, success.get(), failed.get(), total)
                    setRow(index, "Failed (save)", 0)
                }
            }
        }
    }

    /**
     * Unlike a single row's permission prompt, this also stops uploading and replaces the status.
     */
    private fun markDrivePermissionRequired() {
        // Called only before any row has started, so counters and rows are left as start set them.
        isUploading = false; needsDrivePermission = true
        status = "Google Drive permission required"
    }

    private fun announceFaceModelDownload() { status = "Downloading face model…" }

    private fun reportFaceModelDownloadFailed() {
        isUploading = false
        status = "Error: Face model download failed. Face attendance will not work. Check internet and retry."
    }

    private fun reportFaceModelLoadFailed() {
        isUploading = false
        status = "Error: Face model failed to load. Face attendance will not work. Retry after the model downloads."
    }

    /**
     * A batch stopped for Drive permission keeps saying so, e.g. "Paused for Drive permission.
     * 7/10 uploaded"; otherwise the summary counts failures and photos without a detected face.
     */
    private fun finishBatch(successCount: Int, failedCountValue: Int, total: Int, noFaceCount: Int, pausedForDrive: Boolean) {
        // The final counts overwrite whatever the last bumpProgress wrote.
        uploadedCount = successCount; failedCount = failedCountValue
        lastReport = BulkPhotoUploadReport(total, successCount, failedCountValue, noFaceCount)
        isUploading = false
        status = if (pausedForDrive) {
            "Paused for Drive permission. $successCount/$total uploaded"
        } else {
            "$successCount/$total uploaded, $failedCountValue failed" +
                    if (noFaceCount > 0) ", $noFaceCount without a detected face" else ""
        }
    }

    /**
     * Publishes both counters on Main, rebuilding the status from the success count only: success
     * 3 and failed 1 of 10 show "3/10 uploaded".
     */
    private suspend fun bumpProgress(
        done: AtomicInteger,
        success: Int,
        failed: Int,
        total: Int,
    ) {
        done.incrementAndGet()
        withContext(Dispatchers.Main) {
            uploadedCount = success
            failedCount = failed
            status = "$success/$total uploaded"
        }
    }

    /**
     * Each update runs on Main as a full list copy, so Compose sees a new value and rows updating
     * together apply one after another. A null student keeps the row's current one.
     */
    private suspend fun setRow(
        index: Int,
        statusText: String,
        progress: Int,
        student: Student? = null,
    ) {
        withContext(Dispatchers.Main) {
            items =
                items.mapIndexed { i, r ->
                    if (i == index) {
                        r.copy(student = student ?: r.student, status = statusText, progress = progress)
                    } else {
                        r
                    }
                }
        }
    }
}
