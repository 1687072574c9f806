/*
 * Provides three stateless pieces of a face-scan tab: a camera picker with a voice switch, a
 * preview that outlines the detected face, and the list of recognitions. Picking a camera or
 * flipping the switch writes straight into MutableState objects owned by the caller, and the
 * caller's tab reacts to that. Only the dropdown's open flag is kept here.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.github.sarxos.webcam.Webcam
import java.awt.image.BufferedImage
import org.opencv.core.Rect

/** The camera choice and the voice flag above a face tab's preview. */
@Composable
internal fun FaceScanControls(
    availableWebcams: List<Webcam>,
    selectedWebcam: MutableState<Webcam?>,
    isVoiceEnabled: MutableState<Boolean>,
    info: String
) {
    // The menu's open flag is remembered locally because nothing outside the menu reads it.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            // The button is disabled when there are no cameras, so the menu never opens empty. The
            // label falls back to a placeholder while no camera is selected.
            OutlinedButton(onClick = { open = true }, enabled = availableWebcams.isNotEmpty()) {
                Text(selectedWebcam.value?.name ?: "No camera found")
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Choosing an entry sets the caller's selectedWebcam and closes the menu in the
                // same click.
                availableWebcams.forEach { cam ->
                    DropdownMenuItem(onClick = { selectedWebcam.value = cam; open = false }) { Text(cam.name) }
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Text("Voice")
        Switch(checked = isVoiceEnabled.value, onCheckedChange = { isVoiceEnabled.value = it })
        Spacer(Modifier.width(16.dp))
        Text(info, style = MaterialTheme.typography.body2)
    }
}

/**
 * The camera preview with the detected face outlined; the rectangle is in the camera frame's
 * pixels ([frameWidth] wide) and is scaled to the preview.
 */
@Composable
internal fun FaceCameraPreview(frame: BufferedImage?, detectedRect: Rect?, frameWidth: Int?, modifier: Modifier = Modifier) {
    // Before the first frame, a black 4:3 box up to 640 dp wide holds the place, so the layout
    // does not jump when a frame arrives.
    val image = frame ?: return Box(modifier.widthIn(max = 640.dp).aspectRatio(4f / 3f).background(Color.Black))
    // Once there is a frame, the box takes that frame's aspect ratio. The image then fills it
    // without distortion, so one scale factor serves both axes.
    Box(modifier.widthIn(max = 640.dp).aspectRatio(image.width.toFloat() / image.height)) {
        Image(image.toComposeImageBitmap(), contentDescription = "Camera", modifier = Modifier.fillMaxSize())
        if (detectedRect != null) {
            Canvas(Modifier.fillMaxSize()) {
                // This is drawn pixels per frame pixel. With a 640-pixel frame drawn 480 px wide,
                // the scale is 0.75, and a rectangle at x 200 is drawn at 150. frameWidth, when
                // given, replaces the image width as the reference.
                val scale = size.width / (frameWidth ?: image.width)
                drawRect(
                    color = Color.Green,
                    topLeft = Offset(detectedRect.x * scale, detectedRect.y * scale),
                    size = Size(detectedRect.width * scale, detectedRect.height * scale),
                    style = Stroke(width = 3f)
                )
            }
        }
    }
}

/** The faces recognised so far, newest first. */
@Composable
internal fun RecognitionHistoryList(history: List<RecognitionHistory>, key: ((Int) -> Any)?, modifier: Modifier = Modifier) {
    LazyColumn(modifier.border(1.dp, Color.LightGray)) {
        // The caller's key function keeps each entry's identity when newer ones are inserted at
        // the top. A null key falls back to position.
        items(count = history.size, key = key) { index ->
            val entry = history[index]
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                Text(entry.name, style = MaterialTheme.typography.subtitle1)
                Text(entry.time, style = MaterialTheme.typography.caption)
            }
            Divider()
        }
    }
}
