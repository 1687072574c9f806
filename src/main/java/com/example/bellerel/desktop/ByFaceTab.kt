package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import com.github.sarxos.webcam.Webcam
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.core.Rect

/**
 * The Attendance screen's By Face tab: the face roster (syncByFace), the camera scan marking the
 * students it recognises (runFaceScan), the name just seen and the history.
 */
@Composable
internal fun ByFaceTab(schoolId: String, authToken: String, userRole: UserRole) {
    val scope = rememberCoroutineScope()
    val availableWebcams = remember { mutableStateOf<List<Webcam>>(emptyList()) }
    val selectedWebcam = remember { mutableStateOf<Webcam?>(null) }
    val students = remember { mutableStateOf<List<Student>>(emptyList()) }
    val faceIndex = remember { mutableStateOf<List<Pair<Student, FloatArray>>>(emptyList()) }
    val isDataSyncing = remember { mutableStateOf(false) }
    val isVoiceEnabled = remember { mutableStateOf(true) }
    val isModelLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val frame = remember { mutableStateOf<BufferedImage?>(null) }
    val detectedRect = remember { mutableStateOf<Rect?>(null) }
    val lastSeenAt = remember { mutableStateMapOf<String, Long>() }
    val history = remember { mutableStateListOf<RecognitionHistory>() }
    val recName = remember { mutableStateOf("Scanning...") }
    val attended = remember { mutableStateListOf<String>() }

    LaunchedEffect(schoolId, authToken) {
        withContext(Dispatchers.IO) {
            syncByFace(schoolId, authToken, availableWebcams, selectedWebcam, students, isDataSyncing, isVoiceEnabled, attended, error)
        }
    }
    LaunchedEffect(students.value) { faceIndex.value = embeddedStudents(students) }
    val cam = selectedWebcam.value
    LaunchedEffect(cam) {
        if (cam == null) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            runFaceScan(
                cam, isModelLoading, frame, students, detectedRect, scope, faceIndex, lastSeenAt, history, recName,
                attended, schoolId, authToken, userRole, isVoiceEnabled, error
            )
        }
    }

    Column {
        FaceScanControls(availableWebcams.value, selectedWebcam, isVoiceEnabled, "Students with a face: ${faceIndex.value.size}")
        if (isDataSyncing.value) LinearProgressIndicator()
        if (cam != null && isModelLoading.value && error.value == null) Text("Loading face model...")
        error.value?.let { Text(it, color = MaterialTheme.colors.error) }
        Spacer(Modifier.height(8.dp))
        Row {
            FaceCameraPreview(frame.value, detectedRect.value, cam?.viewSize?.width, Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(16.dp))
            Column(Modifier.width(280.dp).fillMaxHeight()) {
                Text(recName.value, style = MaterialTheme.typography.h6)
                RecognitionHistoryList(history, { history[it].name })
            }
        }
    }
}
