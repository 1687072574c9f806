/*
 * Shares one ONNX Runtime session for the face recognition model across callers, counting leases
 * so the model is loaded once and closed only when no caller holds it. Every acquireSession call
 * must be paired with a releaseSession call. Both run under one lock, which guards the session
 * reference and the lease count. The current RAM profile sets the session's threads and memory
 * options, and decides whether an idle session stays loaded.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object FaceOrtRuntime {
    private val lock = ReentrantLock()
    /**
     * Null until the first acquire, and again after the last release unless the profile keeps the
     * model warm.
     */
    private var session: OrtSession? = null
    private val leases = AtomicInteger(0)

    val isLowMemoryDevice: Boolean
        get() = DesktopRamProfile.current.showLowRamWarning

    fun acquireSession(): OrtSession {
        lock.withLock {
            session?.let {
                // Reuse path: a second caller raises the lease count from 1 to 2 without reloading
                // the model.
                leases.incrementAndGet()
                return it
            }

            val modelFile: File = resolveModelFile("webface_r50.onnx")
            // Anything under 10 MiB is treated as a missing or truncated download
            if (!modelFile.isFile || modelFile.length() < FaceOnnxModels.RECOGNIZER_MIN_BYTES) {
                error("Face model file is missing. Download it from Settings.")
            }

            val profile = DesktopRamProfile.current
            val options = OrtSession.SessionOptions()
            options.setIntraOpNumThreads(profile.onnxThreads)
            options.setInterOpNumThreads(1)
            options.setOptimizationLevel(profile.onnxOptLevel)
            options.setMemoryPatternOptimization(profile.keepFaceModelWarm)
            // Failure to configure the arena allocator is not fatal
            runCatching {
                options.setCPUArenaAllocator(profile.keepFaceModelWarm)
            }

            // The session keeps what it needs of the options, whose native memory is freed here.
            val newSession = options.use { OrtEnvironment.getEnvironment().createSession(modelFile.absolutePath, it) }
            session = newSession
            // The caller that created the session holds the first lease.
            leases.set(1)
            return newSession
        }
    }

    fun releaseSession() {
        lock.withLock {
            // With two leases, the first release leaves 1 and returns, and the second reaches 0
            // and goes on to close.
            val remaining = leases.decrementAndGet()
            if (remaining > 0) {
                return
            }
            // Resets the count so a release without a matching acquire cannot leave it below zero.
            leases.set(0)

            val profile = DesktopRamProfile.current
            if (profile.keepFaceModelWarm) {
                // A warm session stays open with zero leases, and the next acquire reuses it,
                // counting from 0 to 1.
                return
            }

            runCatching { session?.close() }
            session = null
            System.gc()
        }
    }
}
