package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import org.opencv.core.Rect

/**
 * Sets the currently detected face bounding rectangle in the Compose state.
 */
fun updateDetectedRect(x: Int, y: Int, w: Int, h: Int, detectedRect: MutableState<Rect?>) {
    // A new Rect is assigned because mutating the held one would not notify Compose.
    detectedRect.value = Rect(x, y, w, h)
}
