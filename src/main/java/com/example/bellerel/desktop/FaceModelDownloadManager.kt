/*
 * Mirrors whether the face recognizer model is ready on disk as Compose-observable state, and
 * downloads it on a background IO scope. Each download path (startDownload, prefetchOnAppStart,
 * resetAndRedownload, ensureReady) ends in runDownload. runDownload holds a mutex for the whole
 * download and checks FaceOnnxModels.isReady again before fetching. Inside runDownload, status,
 * progressPercent and lastError are set on Dispatchers.Main.immediate. A successful download
 * writes a timestamp flag file into the model cache directory.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks download state of the face recognition model and exposes it as Compose state.
 */
object FaceModelDownloadManager {
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the scope, so later
     * downloads can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloadMutex = Mutex()
    /**
     * Lets the app-start prefetch fire at most once. startDownload also sets it, so a manual
     * download stops a later automatic prefetch.
     */
    private val autoPrefetchStarted = AtomicBoolean(false)

    enum class Status { Active, NotDownloaded, Downloading, Failed }

    var status by mutableStateOf(readDiskStatus())
        private set
    var progressPercent by mutableStateOf(0)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set

    fun statusLabel(): String = when (status) {
        Status.Active -> "Active"
        Status.NotDownloaded -> "Not downloaded"
        Status.Downloading -> "Downloading"
        Status.Failed -> "Failed"
    }

    fun settingsStatusText(): String {
        val base = "Status: ${statusLabel()}"
        return when {
            // The percent suffix appears only above zero; Downloading at 42 gives "Status:
            // Downloading… 42%".
            status == Status.Downloading && progressPercent > 0 -> "$base… $progressPercent%"
            else -> base
        }
    }

    /**
     * Also checks the files themselves, because status may not reflect cache changes since it was
     * last set.
     */
    fun isActive(): Boolean = status == Status.Active && FaceOnnxModels.isReady()

    fun canStartDownload(): Boolean = status != Status.Downloading

    fun refreshFromDisk() {
        // Returns early during a download, so the disk check cannot replace Downloading with
        // NotDownloaded while the model is not yet ready.
        if (status == Status.Downloading) return
        status = readDiskStatus()
        if (status == Status.Active) {
            lastError = null
        }
    }

    /** Call once when the app starts — downloads in background if model is missing. */
    fun prefetchOnAppStart() {
        if (FaceOnnxModels.isReady()) {
            status = Status.Active
            lastError = null
            writePrefetchFlag()
            return
        }
        if (status == Status.Downloading) return
        if (!autoPrefetchStarted.compareAndSet(false, true)) return
        startDownload()
    }

    fun startDownload() {
        // If two calls both launch, downloadMutex queues them, and the later one finds the model
        // ready and returns early.
        if (status == Status.Downloading) return
        autoPrefetchStarted.set(true)
        scope.launch { runDownload() }
    }

    fun resetAndRedownload() {
        if (status == Status.Downloading) return
        scope.launch {
            withContext(Dispatchers.IO) {
                FaceOnnxModels.deleteRecognizerCache()
            }
            // Clears the state on the main thread before runDownload, so the UI shows zero
            // progress between the cache delete and the Downloading state.
            withContext(Dispatchers.Main.immediate) {
                status = Status.NotDownloaded
                progressPercent = 0
            }
            runDownload()
        }
    }

    suspend fun ensureReady(): Boolean {
        if (FaceOnnxModels.isReady()) {
            withContext(Dispatchers.Main.immediate) {
                status = Status.Active
                lastError = null
                progressPercent = 100
            }
            return true
        }
        return runDownload()
    }

    /**
     * Callers waiting on the lock return true from the first check if the earlier download
     * succeeded.
     */
    private suspend fun runDownload(): Boolean = downloadMutex.withLock {
        if (FaceOnnxModels.isReady()) {
            withContext(Dispatchers.Main.immediate) {
                status = Status.Active
                lastError = null
                progressPercent = 100
            }
            return true
        }
        withContext(Dispatchers.Main.immediate) {
            status = Status.Downloading
            progressPercent = 0
            lastError = null
        }
        val ok = FaceOnnxModels.ensureReady(
            onProgress = { pct ->
                withContext(Dispatchers.Main.immediate) {
                    status = Status.Downloading
                    progressPercent = pct
                }
            },
        )
        withContext(Dispatchers.Main.immediate) {
            if (ok) {
                status = Status.Active
                lastError = null
                progressPercent = 100
                writePrefetchFlag()
            } else {
                status = Status.Failed
                // Uses the model loader's own error message if it has one, else a generic hint.
                lastError = FaceOnnxModels.lastError
                    ?: "Could not download face model. Check internet and try again."
            }
        }
        return ok
    }

    private fun readDiskStatus(): Status = when {
        FaceOnnxModels.isReady() -> Status.Active
        else -> Status.NotDownloaded
    }

    private fun writePrefetchFlag() {
        // runCatching swallows any error from creating the directory or writing the flag, so a
        // successful download still reports success.
        runCatching {
            val dir = FaceOnnxModels.cacheDir().apply { mkdirs() }
            File(dir, PREFETCH_FLAG).writeText(System.currentTimeMillis().toString())
        }
    }

    private const val PREFETCH_FLAG = ".webface_auto_prefetch"
}
