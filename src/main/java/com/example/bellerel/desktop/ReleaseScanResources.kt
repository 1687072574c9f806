/*
 * Stops a face scan in order: it cancels and awaits the processing job, releases the shared
 * runtime session if one was set, then closes the open webcam. The class does the same but reads
 * its references when invoked.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtSession
import com.github.sarxos.webcam.Webcam
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun releaseScanResources(
    processingJob: Job?,
    session: OrtSession?,
    cam: Webcam
) {
    // Awaiting the cancellation first means the job has ended before the session or camera it may
    // use is released.
    processingJob?.cancelAndJoin()
    if (session != null) {
        FaceOrtRuntime.releaseSession()
    }
    if (cam.isOpen) cam.close()
}

internal class StaffFaceTabCleanup(
    private val processingJob: Ref.ObjectRef<Job?>,
    private val session: Ref.ObjectRef<OrtSession?>,
    private val cam: Webcam
) {
    suspend operator fun invoke() {
        // Reads the current values of the references at call time, not the values they held at
        // construction.
        processingJob.element?.cancelAndJoin()
        if (session.element != null) FaceOrtRuntime.releaseSession()
        if (cam.isOpen) cam.close()
    }
}
