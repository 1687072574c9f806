/*
 * Runs the Attendance screen's staff face tab. One effect loads the staff and the webcams on the
 * IO dispatcher, and a second rebuilds the face index each time a new staff list is set. A third
 * starts a StaffFaceTabCameraLoop for the selected camera. The loop and the UI share the
 * remembered states: the loop gets the state objects themselves, so frame, box, name, history and
 * attendance persist across camera switches. They are drawn here as they change.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.github.sarxos.webcam.Webcam
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.core.Rect

/**
 * The Attendance screen's Staff Face tab: the school's staff with a face (loadStaffInit), the
 * camera loop recognising them (StaffFaceTabCameraLoop), the name just seen and the history.
 */
@Composable
internal fun StaffFaceTab(schoolId: String, authToken: String, userRole: UserRole) {
    // The same label is the first recognised name shown and is also handed to the loop.
    val scanningLabel = "Scanning..."
    val scope = rememberCoroutineScope()
    val availableWebcams = remember { mutableStateOf<List<Webcam>>(emptyList()) }
    val selectedWebcam = remember { mutableStateOf<Webcam?>(null) }
    val staffList = remember { mutableStateOf<List<Staff>>(emptyList()) }
    val staffIndex = remember { mutableStateOf<List<Pair<Staff, FloatArray>>>(emptyList()) }
    val isVoiceEnabled = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val frame = remember { mutableStateOf<BufferedImage?>(null) }
    val detectedRect = remember { mutableStateOf<Rect?>(null) }
    // lastSeenAt, history and attended are remembered here rather than in the loop, so their
    // contents outlive any one loop instance.
    val lastSeenAt = remember { mutableStateMapOf<String, Long>() }
    val history = remember { mutableStateListOf<RecognitionHistory>() }
    val recName = remember { mutableStateOf(scanningLabel) }
    val attended = remember { mutableStateListOf<String>() }

    // The effect runs on IO and starts again whenever schoolId or authToken changes.
    LaunchedEffect(schoolId, authToken) {
        withContext(Dispatchers.IO) {
            loadStaffInit(schoolId, authToken, availableWebcams, selectedWebcam, staffList, isVoiceEnabled, error)
        }
    }
    // The effect is keyed on the list value, so a new list rebuilds the index; the loop holds the
    // staffIndex state itself, so it sees the new pairs without restarting.
    LaunchedEffect(staffList.value) { staffIndex.value = staffEmbeddingPairs(staffList) }
    val cam = selectedWebcam.value
    // Choosing another webcam cancels this effect's coroutine and starts a new loop for the new
    // camera; a null camera starts nothing.
    LaunchedEffect(cam) {
        if (cam == null) return@LaunchedEffect
        val loop = StaffFaceTabCameraLoop(
            cam, frame, detectedRect, staffIndex, scope, lastSeenAt, history, recName, attended,
            schoolId, authToken, userRole, isVoiceEnabled, scanningLabel, error
        )
        // The loop is a suspend invoke called with with(...), and it runs on the IO dispatcher so
        // camera and model work stay off the UI thread.
        withContext(Dispatchers.IO) { with(loop) { invoke() } }
    }

    Column {
        // The count is the size of staffIndex, so it shows only staff that have an embedding pair,
        // not the whole staff list.
        FaceScanControls(availableWebcams.value, selectedWebcam, isVoiceEnabled, "Staff with a face: ${staffIndex.value.size}")
        error.value?.let { Text(it, color = MaterialTheme.colors.error) }
        Spacer(Modifier.height(8.dp))
        Row {
            // The camera's view width is passed along, and it is null while no camera is selected.
            FaceCameraPreview(frame.value, detectedRect.value, cam?.viewSize?.width, Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(16.dp))
            Column(Modifier.width(280.dp).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // StaffFaceTabRecognitionIcon returns a composable lambda, and the trailing ()
                    // calls it in place.
                    StaffFaceTabRecognitionIcon(recName)()
                    Text(recName.value, style = MaterialTheme.typography.h6)
                }
                // History items are keyed by their name, which the key lambda reads by casting
                // each item to RecognitionHistory.
                RecognitionHistoryList(history, StaffFaceTabItemKey({ _, item -> (item as RecognitionHistory).name }, history))
            }
        }
    }
}
