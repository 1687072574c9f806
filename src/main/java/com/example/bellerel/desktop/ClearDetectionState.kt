/*
 * Drops the detected rectangle and sets the name label back to the scanning text, writing the
 * label only when it differs.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

import org.opencv.core.Rect

suspend fun clearDetectionState(
    detectedRect: MutableState<Rect?>,
    recName: MutableState<String>,
    scanningLabel: String,
) {
    detectedRect.value = null
    if (recName.value != scanningLabel) {
        recName.value = scanningLabel
    }
}
