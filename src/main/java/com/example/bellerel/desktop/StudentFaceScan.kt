package com.example.bellerel.desktop

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.eschoolrpg.shared.Student
import com.github.sarxos.webcam.Webcam
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

/** Цикл камеры: превью кадров и периодический запуск распознавания лиц. */
internal suspend fun runFaceScan(
    cam: Webcam,
    isModelLoading: MutableState<Boolean>,
    frame: MutableState<BufferedImage?>,
    students: MutableState<List<Student>>,
    detectedRect: MutableState<Rect?>,
    scope: CoroutineScope,
    faceIndex: MutableState<List<Pair<Student, FloatArray>>>,
    lastSeenAt: SnapshotStateMap<String, Long>,
    history: SnapshotStateList<RecognitionHistory>,
    recName: MutableState<String>,
    attended: SnapshotStateList<String>,
    schoolId: String,
    authToken: String,
    userRole: UserRole,
    isVoiceEnabled: MutableState<Boolean>,
    error: MutableState<String?>
) = coroutineScope {
    // The OpenCV native library has to be loaded before FaceDetectorYN.create or any Mat is
    // touched.
    loadOpenCV()
    val ortEnv = OrtEnvironment.getEnvironment()
    var processingJob: Job? = null
    var session: OrtSession? = null
    try {
        // The view size can only be changed while the camera is closed, so an already open camera
        // is closed first.
        if (cam.isOpen) cam.close()
        // Prefer a 640-wide mode, else the first one listed. A null or empty list keeps the
        // camera's default size.
        cam.viewSizes?.let { sizes -> if (sizes.isNotEmpty()) cam.viewSize = sizes.firstOrNull { it.width == 640 } ?: sizes.first() }
        cam.open()

        // 320x320 is only a starting size. processFrame resets it to each frame's real size.
        val detector = FaceDetectorYN.create(resolveModelFile("yunet.onnx").absolutePath, "", Size(320.0, 320.0))
        session = FaceOrtRuntime.acquireSession()
        val activeSession = session
        // Returning here still runs the finally block, so the camera and any acquired session are
        // released. isModelLoading stays true.
        if (activeSession == null || detector == null) return@coroutineScope

        val inputName = activeSession.inputNames.iterator().next()
        isModelLoading.value = false

        var lastFrameUiAt = 0L
        var frameCounter = 0

        while (isActive) {
            val rawFrame = cam.image ?: run { delay(DesktopRamProfile.current.cameraLoopDelayMs); continue }

            val nowUi = System.currentTimeMillis()
            val perf = DesktopRamProfile.current
            // The preview is throttled by time on its own, separately from how often recognition
            // runs.
            if (nowUi - lastFrameUiAt >= perf.previewIntervalMs) {
                lastFrameUiAt = nowUi
                frame.value = rawFrame.scaledCameraPreview(perf.previewMaxWidth)
            }

            frameCounter++
            if (frameCounter % perf.recognizeEveryNFrames != 0) {
                delay(perf.cameraLoopDelayMs)
                continue
            }

            if (students.value.isNotEmpty() && !isModelLoading.value) {
                // At most one processFrame runs at a time. Frames that arrive while it is busy are
                // dropped, not queued.
                if (processingJob == null || processingJob.isCompleted) {
                    // This is a child of this coroutineScope, so cancelling the loop also cancels
                    // the in-flight frame.
                    processingJob = launch(Dispatchers.Default) {
                        processFrame(
                            rawFrame,
                            detector,
                            ortEnv,
                            detectedRect,
                            activeSession,
                            inputName,
                            scope,
                            faceIndex,
                            lastSeenAt,
                            history,
                            recName,
                            attended,
                            schoolId,
                            authToken,
                            userRole,
                            isVoiceEnabled
                        )
                    }
                }
            }

            delay(DesktopRamProfile.current.cameraLoopDelayMs)
        }
    } catch (e: Exception) {
        // Normal cancellation is not reported as an error. Any other exception ends the loop and
        // is shown.
        if (e !is kotlinx.coroutines.CancellationException) {
            error.value = "Detection Error: ${e.message}"
        }
    } finally {
        // NonCancellable lets the suspending cancelAndJoin in cleanup finish even though this
        // coroutine is already cancelled.
        withContext(kotlinx.coroutines.NonCancellable) {
            releaseScanResources(processingJob, session, cam)
        }
    }
}

private suspend fun processFrame(
    rawFrame: BufferedImage,
    detector: FaceDetectorYN?,
    ortEnv: OrtEnvironment,
    detectedRect: MutableState<Rect?>,
    session: OrtSession,
    inputName: String,
    scope: CoroutineScope,
    faceIndex: MutableState<List<Pair<Student, FloatArray>>>,
    lastSeenAt: SnapshotStateMap<String, Long>,
    history: SnapshotStateList<RecognitionHistory>,
    recName: MutableState<String>,
    attended: SnapshotStateList<String>,
    schoolId: String,
    authToken: String,
    userRole: UserRole,
    isVoiceEnabled: MutableState<Boolean>
) {
    val dim = Dims(rawFrame.width, rawFrame.height)
    // YuNet needs its input size to match the image it scans, so it is reset for every frame.
    detector?.setInputSize(dim.toSize())

    val capturedFace: Mat?
    val faceRectSnapshot: Rect?
    OpenCVFrame(dim).use { frame ->
        OpenCVFacePipeline.bufferedImageToMat(rawFrame, frame.original)
        Imgproc.cvtColor(frame.original, frame.original, Imgproc.COLOR_BGR2RGB)
        OpenCVFacePipeline.applyEnhancements(frame.original, frame.enhanced)

        // This is non-null here, because runFaceScan returns before the loop when the detector is
        // null.
        val faces = OpenCVFacePipeline.detectFacesYuNet(detector!!, frame.enhanced, frame.faces)
        frame.rectsArr.clear()
        for (i in 0 until faces.rows()) {
            // Columns 0 to 3 of a YuNet row hold x, y, width and height. Rows with an unreadable
            // column are skipped.
            val x = faces.get(i, 0); val y = faces.get(i, 1); val w = faces.get(i, 2); val h = faces.get(i, 3)
            if (x != null && y != null && w != null && h != null) frame.rectsArr.add(Rect(x[0].toInt(), y[0].toInt(), w[0].toInt(), h[0].toInt()))
        }
        detectedRect.value = if (faces.rows() == 0) null else frame.rectsArr[0]

        // Fall back to the sharpest-variant crop only when the aligned capture fails and at least
        // one face was found.
        val captured = OpenCVFacePipeline.captureUiAlignedRgbFaceAt640(frame.original, frame.faces, frame.rectsArr) ?: if (faces.rows() == 0) null else getBestRgbFace(frame.original, frame.enhanced, frame.faces, frame.rectsArr)
        // Copy the face so it stays valid after the frame's Mats are closed at the end of use.
        capturedFace = captured?.clone()
        // Snapshot the rectangle now, because the next frame may overwrite detectedRect before
        // matching finishes.
        faceRectSnapshot = detectedRect.value
    }

    val currentEmbedding = applyGlintrEmbedding(capturedFace, detectedRect, session, inputName, ortEnv)
    capturedFace?.release()

    if (currentEmbedding != null) {
        val studentPairs = faceIndex.value
        if (studentPairs.isNotEmpty()) {
            // Matching runs in the outer scope, so processingJob completes early and the next
            // frame can start.
            scope.launch(Dispatchers.Default) {
                var bestIdx = -1
                var bestSimilarity = -1.0f

                for (i in studentPairs.indices) {
                    val pair = studentPairs[i]
                    val similarity = cosineSimilarity(currentEmbedding, pair.second) // L2-нормализованный вектор → скалярное = cos
                    // A strict comparison means ties keep the earliest student.
                    if (similarity > bestSimilarity) {
                        bestSimilarity = similarity
                        bestIdx = i
                    }
                }

                // bestIdx stays -1 if no similarity beat the starting value of -1.
                if (bestSimilarity >= DesktopRamProfile.current.matchThreshold && bestIdx >= 0) {
                    val now = System.currentTimeMillis()
                    val foundStudent = studentPairs[bestIdx].first

                    // The cooldown is read and written on Main, so two frames matched at once
                    // cannot both pass it.
                    withContext(Dispatchers.Main) {
                        // A student never seen before defaults to 0, so a first match always
                        // passes the cooldown.
                        val lastSeen = lastSeenAt[foundStudent.srNo.orEmpty()] ?: 0L
                        // With a 5000 ms cooldown and a last sighting at t=1000, the next match
                        // counts only after t=6000.
                        if (now - lastSeen > DesktopRamProfile.current.seenCooldownMs) {
                            lastSeenAt[foundStudent.srNo.orEmpty()] = now
                            addAttendance(
                                student = foundStudent,
                                similarity = bestSimilarity.toDouble(),
                                faceRectSnapshot = faceRectSnapshot,
                                history = history,
                                recName = recName,
                                attended = attended,
                                schoolId = schoolId,
                                authToken = authToken,
                                userRole = userRole,
                                isVoiceEnabled = isVoiceEnabled
                            )
                        }
                    }
                }
            }
        }
    } else {
        // Лицо не распознано — в блоке имени снова статус поиска.
        withContext(Dispatchers.Main) {
            recName.value = "Scanning..."
        }
    }
}
