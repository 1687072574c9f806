/*
 * Runs the image picker off the main thread on the IO dispatcher and stores the chosen file; a
 * null result keeps the previous selection.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickStudentPhoto(selectedPhotoFile: MutableState<File?>) {
    val selected = withContext(Dispatchers.IO) { openImagePicker("Select Student Photo") }
    if (selected != null) selectedPhotoFile.value = selected
}
