/*
 * Runs the staff face-recognition camera loop: it loads OpenCV, creates a face detector and
 * acquires an ONNX session, opens the webcam if needed, then polls frames until the calling
 * coroutine is cancelled. Each frame can refresh the preview state at a throttled rate. Only every
 * Nth frame can start recognition, and a new job starts only when the previous one has finished,
 * so this loop never runs two recognizers at once. Errors other than cancellation go to the error
 * state. The finally block releases the job, session and camera in every case.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.github.sarxos.webcam.Webcam

import java.awt.image.BufferedImage
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.objdetect.FaceDetectorYN

internal data class StaffFaceTabCameraLoop(
    val cam: Webcam,
    val frame: MutableState<BufferedImage?>,
    val detectedRect: MutableState<Rect?>,
    val staffIndex: MutableState<List<Pair<Staff, FloatArray>>>,
    val scope: CoroutineScope,
    val lastSeenAt: SnapshotStateMap<String, Long>,
    val history: SnapshotStateList<RecognitionHistory>,
    val recName: MutableState<String>,
    val attended: SnapshotStateList<String>,
    val schoolId: String,
    val authToken: String,
    val userRole: UserRole,
    val isVoiceEnabled: MutableState<Boolean>,
    val scanningLabel: String,
    val error: MutableState<String?>
) {
    /**
     * Declared as an extension on CoroutineScope so the launch below makes recognition jobs
     * children of the caller's scope; cancelling that scope ends the while loop through isActive.
     */
    suspend operator fun CoroutineScope.invoke() {
        loadOpenCV()

        val ortEnv = OrtEnvironment.getEnvironment()
        // Declared before try so the cleanup in finally sees whatever was assigned before a
        // failure.
        var session: OrtSession? = null
        var processingJob: Job? = null

        try {
            val detector = FaceDetectorYN.create(resolveModelFile("yunet.onnx").absolutePath, "", Size(320.0, 320.0))
            session = FaceOrtRuntime.acquireSession()
            // A missing session or detector returns early; finally still runs and releases the
            // camera.
            val activeSession = session ?: return
            val activeDetector = detector ?: return
            // The model's first input name is the one passed to every recognizer.
            val inputName = activeSession.inputNames.iterator().next()

            if (!cam.isOpen) {
                // View size is set only while the camera is closed; it prefers a 640-wide size and
                // falls back to the first listed size.
                cam.viewSizes?.takeIf { it.isNotEmpty() }?.let { sizes ->
                    cam.viewSize = sizes.find { it.width == 640 } ?: sizes.first()
                }
                cam.open()
            }

            var lastFrameUiAt = 0L
            var frameCounter = 0

            while (isActive) {
                cam.image?.let { img ->
                    val nowUi = System.currentTimeMillis()
                    val perf = DesktopRamProfile.current
                    // Throttles preview updates; with previewIntervalMs of 100, the preview
                    // changes at most about ten times a second, however fast frames arrive.
                    if (nowUi - lastFrameUiAt >= perf.previewIntervalMs) {
                        lastFrameUiAt = nowUi
                        frame.value = img.scaledCameraPreview(perf.previewMaxWidth)
                    }

                    // With recognizeEveryNFrames of 3, only frames 3, 6, 9 and so on go on to
                    // recognition; the rest just sleep and return.
                    frameCounter++
                    if (frameCounter % perf.recognizeEveryNFrames != 0) {
                        delay(perf.cameraLoopDelayMs)
                        return@let
                    }

                    // While a job is still running, this frame is dropped rather than queued.
                    if (processingJob == null || processingJob?.isCompleted == true) {
                        processingJob = launch(Dispatchers.Default) {
                            StaffFaceTabRecognizer(
                                img = img,
                                activeDetector = activeDetector,
                                ortEnv = ortEnv,
                                detectedRect = detectedRect,
                                activeSession = activeSession,
                                inputName = inputName,
                                staffIndex = staffIndex,
                                scope = scope,
                                lastSeenAt = lastSeenAt,
                                history = history,
                                recName = recName,
                                attended = attended,
                                schoolId = schoolId,
                                authToken = authToken,
                                userRole = userRole,
                                isVoiceEnabled = isVoiceEnabled,
                                scanningLabel = scanningLabel
                            ).invoke()
                        }
                    }
                    // The delay applies whether or not a job was started, and also when the camera
                    // returns no image, so the loop never spins without pausing.
                    delay(DesktopRamProfile.current.cameraLoopDelayMs)
                } ?: delay(DesktopRamProfile.current.cameraLoopDelayMs)
            }
        } catch (e: Exception) {
            // Cancellation is the normal way to stop the loop, so it is not reported as an error.
            if (e !is CancellationException) {
                error.value = "Staff Cam Error: ${e.message}"
            }
        } finally {
            // NonCancellable lets the release finish even though the surrounding coroutine is
            // already cancelled.
            withContext(NonCancellable) {
                releaseScanResources(
                    processingJob = processingJob,
                    session = session,
                    cam = cam
                )
            }
        }
    }
}
