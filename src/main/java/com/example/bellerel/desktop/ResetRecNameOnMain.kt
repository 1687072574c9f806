/*
 * Writes the scanning text into the name label without first comparing it.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

suspend fun resetRecNameOnMain(recName: MutableState<String>, scanningLabel: String) {
    recName.value = scanningLabel
}
