/*
 * Runs one staff face-recognition pass on a camera frame. It finds a face with an OpenCV
 * FaceDetectorYN detector, crops the first detection, and turns it into an embedding with an ONNX
 * Runtime session. It then matches that embedding against the staff index by dot product of
 * normalised vectors. Compose state (box, name, history, attended list, last-seen map) goes
 * through helpers run under Dispatchers.Main. Attendance marking, speech and the label reset are
 * launched on the separate `scope` on Dispatchers.IO and are not awaited. Native Mats are freed in
 * a finally block, and every exception except cancellation is swallowed, so a bad frame simply
 * produces no result.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.objdetect.FaceDetectorYN

/**
 * Each staffIndex entry pairs a Staff with a stored embedding that is scored against the
 * normalised query; entries whose length differs from the query are skipped.
 */
internal suspend fun CoroutineScope.scanStaffFace(
    img: BufferedImage,
    activeDetector: FaceDetectorYN,
    ortEnv: OrtEnvironment,
    detectedRect: MutableState<Rect?>,
    activeSession: OrtSession,
    inputName: String,
    staffIndex: MutableState<List<Pair<Staff, FloatArray>>>,
    scope: CoroutineScope,
    lastSeenAt: SnapshotStateMap<String, Long>,
    history: SnapshotStateList<RecognitionHistory>,
    recName: MutableState<String>,
    attended: SnapshotStateList<String>,
    schoolId: String,
    authToken: String,
    userRole: UserRole,
    isVoiceEnabled: MutableState<Boolean>,
    scanningLabel: String
) {
    try {
        val mat = bufferedImageToMat(img)
        val faces = Mat()

        try {
            // The detector's input size is set from every frame before detecting, so frames of
            // changing resolution are handled.
            activeDetector.setInputSize(mat.size())
            activeDetector.detect(mat, faces)

            // Each row of `faces` is one detection, with box x, y, width and height in columns 0
            // to 3; only row 0 is used.
            if (faces.rows() > 0) {
                // Only x and y are clamped, so width and height are not reduced. For example, x =
                // -10 with w = 100 becomes x = 0, w = 100.
                val x = faces.get(0, 0)[0].toInt().coerceAtLeast(0)
                val y = faces.get(0, 1)[0].toInt().coerceAtLeast(0)
                val w = faces.get(0, 2)[0].toInt()
                val h = faces.get(0, 3)[0].toInt()

                // The overlay box is updated before the bounds check, so it still shows when the
                // crop below is rejected.
                withContext(Dispatchers.Main) {
                    updateDetectedRect(x, y, w, h, detectedRect)
                }

                // Face box outside the image or empty: nothing to recognise
                if (x + w > img.width || y + h > img.height || w <= 0 || h <= 0) {
                    return
                }

                val faceImg = img.getSubimage(x, y, w, h)
                val buffer = preprocess(faceImg)

                // NCHW shape with batch 1, three channels and a square Dims.SIZE image; preprocess
                // must fill exactly 3 × SIZE × SIZE floats.
                val shape = longArrayOf(1, 3, Dims.SIZE.toLong(), Dims.SIZE.toLong())

                OnnxTensor.createTensor(ortEnv, buffer, shape).use { input ->
                    activeSession.run(Collections.singletonMap(inputName, input)).use { res ->

                        val outVal = res.get(0).value

                        // Handles both a batched [1][D] output, taking row 0, and a flat vector.
                        val outEmb = if (outVal is Array<*> && outVal[0] is FloatArray) {
                            outVal[0] as FloatArray
                        } else {
                            outVal as FloatArray
                        }

                        var best: Staff? = null
                        // Starting at -1 means nearly any candidate replaces it. The comparison is
                        // strict, so on a tie the earlier index entry wins.
                        var maxSim = -1f

                        val query = l2Normalize(outEmb)

                        for ((candidate, stored) in staffIndex.value) {
                            if (query.size != stored.size) continue

                            val sim = dotUnit(query, stored)

                            if (sim > maxSim) {
                                maxSim = sim
                                best = candidate
                            }
                        }

                        // A best score of 0.42 is accepted, while 0.28 is dropped with no UI
                        // change at all.
                        if (best != null && maxSim >= 0.30f) {

                            val found = best
                            // A matched staff member with a null or empty id is ignored.
                            val staffId = found.id.orEmpty()

                            if (staffId.isNotEmpty()) {

                                val nowMs = System.currentTimeMillis()

                                // canShow, derived from lastSeenAt and the current time, gates the
                                // history entry, the spoken name and the label reset below.
                                val canShow = withContext(Dispatchers.Main) {
                                    checkCanShow(staffId, nowMs, lastSeenAt)
                                }

                                val foundName = found.name ?: "Unknown"

                                if (canShow) {
                                    val time =
                                        SimpleDateFormat("hh:mm:ss a").format(Date())

                                    withContext(Dispatchers.Main) {
                                        updateRecognitionHistory(
                                            foundName = foundName,
                                            history = history,
                                            time = time,
                                            recName = recName
                                        )
                                    }
                                }

                                // checkShouldMark on the attended list decides whether this staff
                                // member still needs marking.
                                val shouldMark = withContext(Dispatchers.Main) {
                                    attended.checkShouldMark(staffId)
                                }

                                if (shouldMark) {

                                    // Launched on `scope`, not the receiver, so this function
                                    // returns without waiting for the marking call.
                                    scope.launch(Dispatchers.IO) {
                                        markStaffAttendance(
                                            found = found,
                                            schoolId = schoolId,
                                            authToken = authToken,
                                            userRole = userRole,
                                            isVoiceEnabled = isVoiceEnabled,
                                            foundName = foundName,
                                            id = staffId,
                                            attended = attended
                                        )
                                    }

                                } else {
                                    // Already-marked staff only hear their name, and only when
                                    // canShow allows it.
                                    if (canShow) {
                                        scope.launch(Dispatchers.IO) {
                                            speakIfEnabled(
                                                name = foundName,
                                                voiceEnabled = isVoiceEnabled
                                            )
                                        }
                                    }
                                }

                                if (canShow) {
                                    scope.launch(Dispatchers.IO) {
                                        resetRecNameAfterDelay(
                                            recName = recName,
                                            scanningLabel = scanningLabel
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                // With no face in the frame, the box and name are cleared back to the scanning
                // label.
                withContext(Dispatchers.Main) {
                    clearDetectionState(
                        scanningLabel = scanningLabel,
                        detectedRect = detectedRect,
                        recName = recName
                    )
                }
            }

        } finally {
            // Mats hold native memory, so they are released even when detection or inference
            // throws.
            mat.release()
            faces.release()
        }

    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other failures just end this
        // frame's pass.
        if (e is CancellationException) throw e
    }
}
