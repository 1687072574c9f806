/*
 * Keeps two ONNX face models, a detector and a recognizer, usable on local disk by finding,
 * copying or downloading them. ensureReady lets one caller at a time through a mutex and runs on
 * the IO dispatcher. For each missing file, ensureFile tries an existing file, then a bundled
 * classpath resource, then an HTTP download from modelBaseUrl. Both install paths write a ".part"
 * file, check it against minBytes, then rename it to the final name, so a file counts as ready
 * only once it reaches its size floor. Failures surface through lastError.
 */
package com.example.bellerel.desktop

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads face ONNX models from a public R2 bucket (no credentials needed).
 */
object FaceOnnxModels {
    /**
     * Default base that modelBaseUrl falls back to when no setting overrides it.
     */
    const val R2_PUBLIC_BASE = "https://models.example/"

    const val RECOGNIZER_FILE = "webface_r50.onnx"
    const val DETECTOR_FILE = "yunet.onnx"

    const val RECOGNIZER_URL = R2_PUBLIC_BASE + RECOGNIZER_FILE
    const val DETECTOR_URL = R2_PUBLIC_BASE + DETECTOR_FILE

    /**
     * Size floor for the recognizer; a shorter file is treated as absent or broken.
     */
    const val RECOGNIZER_MIN_BYTES = 10_485_760L
    /**
     * Floor that minBytes returns for every name other than RECOGNIZER_FILE.
     */
    private const val DETECTOR_MIN_BYTES = 51_200L

    /** Where the models are downloaded from: the setting face.modelBaseUrl, else the public bucket. */
    val modelBaseUrl: String
        get() = DesktopConfig.setting("ESCHOOL_FACE_MODEL_BASE_URL", "face.modelBaseUrl", R2_PUBLIC_BASE)
            .let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Held for the whole of ensureReady, so two callers never write the same .part file at once.
     */
    private val lock = Mutex()

    /**
     * Written on the IO dispatcher and read from other threads. Holds the message of the last
     * failed download or a fallback text.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * A non-blank ESCHOOL_MODEL_DIR wins after trimming; otherwise a hidden folder in the user's
     * home is used. It is re-read on each call.
     */
    fun cacheDir(): File {
        val env = System.getenv("ESCHOOL_MODEL_DIR")?.trim()
        if (!env.isNullOrEmpty()) {
            return File(env)
        }
        return File(System.getProperty("user.home"), ".eschool_rpg_models")
    }

    /**
     * Any name that is not the recognizer, unknown names included, gets the detector floor.
     */
    fun minBytes(name: String): Long =
        if (name == RECOGNIZER_FILE) RECOGNIZER_MIN_BYTES else DETECTOR_MIN_BYTES

    fun isFileReady(name: String): Boolean {
        val file = existingFile(name) ?: return false
        return file.isFile && file.length() >= minBytes(name)
    }

    /**
     * A detector bundled on the classpath counts as available before it is copied to disk, since
     * ensureFile can install it without the network.
     */
    fun isDetectorAvailable(): Boolean =
        isFileReady(DETECTOR_FILE) ||
            FaceOnnxModels::class.java.getResource("/$DETECTOR_FILE") != null

    fun isReady(): Boolean = isDetectorAvailable() && isFileReady(RECOGNIZER_FILE)

    /**
     * Removes both the finished file and any leftover partial download; the results of the deletes
     * are not checked.
     */
    fun deleteRecognizerCache() {
        val file = File(cacheDir(), RECOGNIZER_FILE)
        val part = File(cacheDir(), "$RECOGNIZER_FILE.part")
        if (file.exists()) file.delete()
        if (part.exists()) part.delete()
    }

    /**
     * Looks in the ESCHOOL_MODEL_DIR folder first, then in cacheDir. A file under its size floor
     * is passed over as if missing.
     */
    private fun existingFile(name: String): File? {
        val env = System.getenv("ESCHOOL_MODEL_DIR")?.trim()
        if (!env.isNullOrEmpty()) {
            val envFile = File(env, name)
            if (envFile.isFile && envFile.length() >= minBytes(name)) {
                return envFile
            }
        }
        val direct = File(cacheDir(), name)
        if (direct.isFile && direct.length() >= minBytes(name)) {
            return direct
        }
        return null
    }

    suspend fun ensureReady(onProgress: suspend (Int) -> Unit = {}): Boolean =
        lock.withLock {
            withContext(Dispatchers.IO) {
                if (isReady()) {
                    lastError = null
                    return@withContext true
                }
                if (!ensureFile(DETECTOR_FILE, onProgress)) {
                    // Keeps a message already set by a failed download; otherwise uses a generic
                    // one.
                    lastError = lastError?.takeIf { it.isNotBlank() }
                        ?: "Face detector ($DETECTOR_FILE) is missing and could not be installed."
                    return@withContext false
                }
                // isReady may have failed only because of the detector, so a recognizer that is
                // already present needs no download.
                if (isFileReady(RECOGNIZER_FILE)) {
                    lastError = null
                    return@withContext true
                }
                if (ensureFile(RECOGNIZER_FILE, onProgress)) {
                    lastError = null
                    return@withContext true
                }
                // One immediate retry for the recognizer
                val second = ensureFile(RECOGNIZER_FILE, onProgress)
                // When the retry also fails, lastError keeps the message from that attempt.
                if (second) {
                    lastError = null
                }
                second
            }
        }

    /**
     * A ready file short-circuits, and a bundled copy is preferred so the network is used only as
     * the last resort.
     */
    private suspend fun ensureFile(
        name: String,
        onProgress: suspend (Int) -> Unit,
    ): Boolean {
        if (isFileReady(name)) return true
        if (installFromClasspath(name)) return true
        return downloadFromR2(name, onProgress)
    }

    private fun installFromClasspath(name: String): Boolean {
        val stream = FaceOnnxModels::class.java.getResourceAsStream("/$name") ?: return false
        val dest = File(cacheDir(), name)
        val part = File(cacheDir(), "$name.part")
        return try {
            cacheDir().mkdirs()
            stream.use { input ->
                FileOutputStream(part).use { output -> input.copyTo(output) }
            }
            // A bundled resource below its floor is discarded rather than installed.
            if (part.length() < minBytes(name)) {
                part.delete()
                return false
            }
            if (dest.exists() && !dest.delete()) return false
            // renameTo can fail, for example across file systems. The fallback copies the file and
            // then removes the part.
            if (!part.renameTo(dest)) {
                part.copyTo(dest, overwrite = true)
                part.delete()
            }
            dest.isFile && dest.length() >= minBytes(name)
        } catch (_: Exception) {
            part.delete()
            false
        }
    }

    private suspend fun downloadFromR2(
        name: String,
        onProgress: suspend (Int) -> Unit,
    ): Boolean {
        val dest = File(cacheDir(), name)
        val part = File(cacheDir(), "$name.part")
        var connection: HttpURLConnection? = null
        return try {
            cacheDir().mkdirs()
            // The download starts from an empty .part. If a stale one cannot be removed, the
            // download is skipped and lastError is left unchanged.
            if (part.exists() && !part.delete()) return false

            val url = URL(modelBaseUrl + name)
            connection = (url.openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 20 s to connect and 120 s per read.
                connectTimeout = 20_000
                readTimeout = 120_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "*/*")
            }
            connection.connect()
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException(
                    if (status == 404) {
                        "Server returned HTTP 404 for $name. The ONNX file is not on the public host yet."
                    } else {
                        "Server returned HTTP $status"
                    },
                )
            }
            val contentType = connection.contentType.orEmpty()
            // Rejects an HTML page served with HTTP 200 in place of the model.
            if (contentType.contains("text/html")) {
                throw IllegalStateException("Received HTML instead of model file")
            }

            // This is -1 when the server sends no length; in that case no progress is reported.
            val total = connection.contentLengthLong
            var lastPct = -1
            BufferedInputStream(connection.inputStream).use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        done += read
                        output.write(buffer, 0, read)
                        if (total > 0) {
                            // For example, 5,000,000 of 20,000,000 bytes gives 25. The callback
                            // fires only when the whole percent changes, and the multiplication
                            // stays in Long.
                            val percent = ((done * 100) / total).toInt().coerceIn(0, 100)
                            if (percent != lastPct) {
                                lastPct = percent
                                onProgress(percent)
                            }
                        }
                    }
                    output.flush()
                }
            }
            // Throwing here routes into the catch, which records the message and removes the part
            // file.
            if (part.length() < minBytes(name)) {
                throw IllegalStateException("Downloaded file is too small")
            }
            if (dest.exists() && !dest.delete()) {
                throw IllegalStateException("Could not replace existing model file")
            }
            if (!part.renameTo(dest)) {
                part.copyTo(dest, overwrite = true)
                part.delete()
            }
            dest.isFile && dest.length() >= minBytes(name)
        } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            if (part.exists()) part.delete()
            // A final file is removed only if it is under its floor.
            if (dest.exists() && dest.length() < minBytes(name)) {
                dest.delete()
            }
            false
        } finally {
            // Runs on every exit, including the early return for a stale .part.
            connection?.disconnect()
        }
    }
}
