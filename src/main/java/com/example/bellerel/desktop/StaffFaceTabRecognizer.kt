/*
 * Holds the seventeen values that one camera frame needs. Its suspend invoke passes them all to
 * scanStaffFace, in the order they are declared. The state holders it receives belong to the Staff
 * Face tab. So whatever scanStaffFace writes to them reaches that screen.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.opencv.core.Rect
import org.opencv.objdetect.FaceDetectorYN

/** One frame of the staff camera loop through scanStaffFace. */
internal class StaffFaceTabRecognizer(
    private val img: BufferedImage,
    private val activeDetector: FaceDetectorYN,
    private val ortEnv: OrtEnvironment,
    private val detectedRect: MutableState<Rect?>,
    private val activeSession: OrtSession,
    private val inputName: String,
    private val staffIndex: MutableState<List<Pair<Staff, FloatArray>>>,
    private val scope: CoroutineScope,
    private val lastSeenAt: SnapshotStateMap<String, Long>,
    private val history: SnapshotStateList<RecognitionHistory>,
    private val recName: MutableState<String>,
    private val attended: SnapshotStateList<String>,
    private val schoolId: String,
    private val authToken: String,
    private val userRole: UserRole,
    private val isVoiceEnabled: MutableState<Boolean>,
    private val scanningLabel: String
) {
    /**
     * The call runs inside coroutineScope, so invoke returns only once scanStaffFace and any child
     * work in that scope have finished.
     */
    suspend operator fun invoke() = coroutineScope {
        // The arguments are positional, so their order must keep in step with scanStaffFace's
        // parameter list.
        scanStaffFace(
            img, activeDetector, ortEnv, detectedRect, activeSession, inputName, staffIndex, scope,
            lastSeenAt, history, recName, attended, schoolId, authToken, userRole, isVoiceEnabled, scanningLabel
        )
    }
}
