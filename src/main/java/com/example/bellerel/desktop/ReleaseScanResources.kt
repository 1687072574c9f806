package com.example.bellerel.desktop

import ai.onnxruntime.OrtSession
import com.github.sarxos.webcam.Webcam
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun releaseScanResources(
    processingJob: Job?,
    session: OrtSession?,
    cam: Webcam
) {
    // Wait for the in-flight frame to stop before the session it uses is released.
    processingJob?.cancelAndJoin()
    if (session != null) {
        FaceOrtRuntime.releaseSession()
    }
    if (cam.isOpen) cam.close()
}
