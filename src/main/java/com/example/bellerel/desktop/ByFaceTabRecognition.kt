/*
 * Finds the first face in a camera frame, crops it and turns it into an embedding with an ONNX
 * model, then matches that embedding against the student embeddings in faceIndex. For a match at
 * or above the threshold, a cooldown check, the history entry and the attendance decision all run
 * on the Main dispatcher. Marking or speech is then launched on IO in the caller's scope. A frame
 * with no face clears the detection box and resets the label to scanning.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.eschoolrpg.shared.Student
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
 * Handles one frame, and all failures end quietly, so a bad frame just produces no result.
 */
private suspend fun recognizeFace(
    img: BufferedImage,
    activeDetector: FaceDetectorYN,
    ortEnv: OrtEnvironment,
    detectedRect: MutableState<Rect?>,
    activeSession: OrtSession,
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
    // Every exception except CancellationException is swallowed. Cancellation is rethrown so
    // coroutine cancellation still propagates.
    try {
        val mat = bufferedImageToMat(img)
        val faces = Mat()
        try {
            // The input size is set before every detect call so the detector matches this frame's
            // dimensions.
            activeDetector.setInputSize(mat.size())
            activeDetector.detect(mat, faces)
            // Only the first detection row is used, with columns 0 to 3 read as x, y, width and
            // height.
            if (faces.rows() > 0) {
                // x and y are clamped at zero, but width and height are not, which is why the crop
                // bounds are checked below.
                val x = faces.get(0, 0)[0].toInt().coerceAtLeast(0)
                val y = faces.get(0, 1)[0].toInt().coerceAtLeast(0)
                val w = faces.get(0, 2)[0].toInt()
                val h = faces.get(0, 3)[0].toInt()
                // The box is published before the bounds check, so it shows even when the crop is
                // rejected.
                detectedRect.value = Rect(x, y, w, h)
                // For example, x = 600 and w = 100 on a 640-wide image gives 700 > 640, so the
                // frame is skipped.
                if (x + w > img.width || y + h > img.height || w <= 0 || h <= 0) return
                val faceImg = img.getSubimage(x, y, w, h)
                val buffer = preprocess(faceImg)
                // The shape is batch 1, three channels, and a square of Dims.SIZE.
                val shape = longArrayOf(1, 3, Dims.SIZE.toLong(), Dims.SIZE.toLong())
                OnnxTensor.createTensor(ortEnv, buffer, shape).use { input ->
                    activeSession.run(Collections.singletonMap(inputName, input)).use { res ->
                        val outVal = res[0].value
                        // The embedding may come batched ([1][n]) or flat ([n])
                        val embedding: FloatArray =
                            if (outVal is Array<*> && outVal[0] is FloatArray) outVal[0] as FloatArray
                            else outVal as FloatArray
                        var best: Student? = null
                        // The search starts at -1, so the first candidate with a matching length
                        // always becomes best.
                        var maxSim = -1.0f
                        val query = l2Normalize(embedding)
                        for ((candidate, stored) in faceIndex.value) {
                            // Stored embeddings of a different length are skipped rather than
                            // raising an error.
                            if (query.size != stored.size) continue
                            val sim = dotUnit(query, stored)
                            // The strict comparison keeps the earlier candidate when similarities
                            // tie.
                            if (sim > maxSim) { maxSim = sim; best = candidate }
                        }
                        val student = best
                        // Minimum cosine similarity for a match
                        if (student != null && maxSim >= 0.3f) {
                            val name = student.studentName ?: "Unknown"
                            val sr = student.srNo ?: ""
                            val nowMs = System.currentTimeMillis()
                            // Cooldown, history and attendance state are read and written on Main.
                            val canShowNow = withContext(Dispatchers.Main) {
                                checkCanShow(sr, nowMs, lastSeenAt)
                            }
                            if (!canShowNow) return
                            val time = SimpleDateFormat("hh:mm:ss a").format(Date())
                            withContext(Dispatchers.Main) {
                                recordHistory(recName, name, history, time)
                            }
                            val shouldMark = withContext(Dispatchers.Main) {
                                attended.checkShouldMark(sr)
                            }
                            // These launches do not block, so this function returns before marking
                            // or speech finishes.
                            if (shouldMark) scope.launch(Dispatchers.IO) { markRecognized(name, schoolId, student, authToken, userRole, isVoiceEnabled) }
                            else scope.launch(Dispatchers.IO) { speakIfEnabled(name, isVoiceEnabled) }
                            scope.launch { showScanningAfterDelay(recName) }
                        }
                    }
                }
            } else {
                detectedRect.value = null
                // When the label already contains "...", the switch to Main is skipped.
                if (recName.value.contains("...")) return
                withContext(Dispatchers.Main) { resetRecNameOnMain(recName, "Scanning...") }
            }
        } finally { mat.release(); faces.release() }
    } catch (e: Exception) { if (e is CancellationException) throw e }
}
