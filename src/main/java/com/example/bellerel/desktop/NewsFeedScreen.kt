/*
 * Shows a school's notices and adds new ones through a dialog. Loading goes through loadNotices,
 * which gets the screen's scope and the isLoading and notices states to fill. It runs on entry,
 * whenever the school id or token changes, and again after a notice is saved. Rows are drawn by
 * NoticeItemContent, which also receives those list states and the viewer states. The image viewer
 * shows while viewerImages isn't empty, and closing it empties that list.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Screen.NewsFeed: the school's notices, newest first, with add, delete and the image viewer. */
@Composable
internal fun NewsFeedScreen(schoolId: String, authToken: String, userEmail: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val notices = remember { mutableStateOf<List<NoticeData>>(emptyList()) }
    val viewerImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val viewerStartIndex = remember { mutableStateOf(0) }
    val showAdd = remember { mutableStateOf(false) }

    LaunchedEffect(schoolId, authToken) {
        loadNotices(scope, schoolId, authToken, isLoading, notices)
    }

    ScreenFrame("News Feed", onBack) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${notices.value.size} notice(s)", Modifier.weight(1f))
            if (isLoading.value) CircularProgressIndicator()
            Button(onClick = { showAdd.value = true }) { Text("Add Notice") }
        }
        Spacer(Modifier.height(8.dp))
        // The empty message appears only after loading ends, so an empty list during a load shows
        // just the spinner.
        if (!isLoading.value && notices.value.isEmpty()) Text("No notices yet.")
        val content = NoticeItemContent(
            notices.value, scope, schoolId, authToken, isLoading, notices, viewerImages, viewerStartIndex
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by the notice's key, falling back to the index when that key is null.
            // Each row invokes content with the lazy item scope as receiver.
            items(notices.value.size, key = { notices.value[it].key ?: it }) { index -> with(content) { invoke(index) } }
        }
    }

    if (viewerImages.value.isNotEmpty()) {
        NoticeImageViewer(viewerImages.value, viewerStartIndex.value, onClose = { viewerImages.value = emptyList() })
    }
    if (showAdd.value) {
        // After a save, the dialog closes and the whole list reloads from the source rather than
        // inserting the new notice locally.
        AddNoticeDialog(schoolId, authToken, userEmail, onDismiss = { showAdd.value = false }, onSaved = {
            showAdd.value = false
            loadNotices(scope, schoolId, authToken, isLoading, notices)
        })
    }
}

/**
 * Collects a notice's title, date, time and optional image and saves them with addNotice. The
 * dialog stays open on an error and shows the returned text.
 */
@Composable
private fun AddNoticeDialog(schoolId: String, authToken: String, userEmail: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Date and time start at the moment the dialog first composes, as day-month-year and 12-hour
    // time with AM/PM. The fields are free text and are passed on without parsing.
    val date = remember { mutableStateOf(SimpleDateFormat("dd-MM-yyyy").format(Date())) }
    val time = remember { mutableStateOf(SimpleDateFormat("hh:mm a").format(Date())) }
    val imageFile = remember { mutableStateOf<File?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    // Dismissing is ignored while a save runs, and Cancel is disabled then too, so the dialog
    // can't close mid-save.
    AlertDialog(
        onDismissRequest = { if (!isSaving.value) onDismiss() },
        title = { Text("Add Notice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(date.value, { date.value = it }, Modifier.weight(1f), label = { Text("Date") }, singleLine = true)
                    OutlinedTextField(time.value, { time.value = it }, Modifier.weight(1f), label = { Text("Time") }, singleLine = true)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = {
                        scope.launch {
                            // The picker runs on the IO dispatcher. A null result leaves any
                            // earlier choice in place.
                            withContext(Dispatchers.IO) { openImagePicker("Select Notice Image") }?.let { imageFile.value = it }
                        }
                    }) { Text("Choose Image") }
                    Spacer(Modifier.width(8.dp))
                    Text(imageFile.value?.name ?: "No image", Modifier.weight(1f))
                }
                if (message.value.isNotBlank()) Text(message.value)
            }
        },
        confirmButton = {
            Button(enabled = !isSaving.value, onClick = {
                scope.launch {
                    isSaving.value = true
                    message.value = if (imageFile.value != null) "Uploading image..." else "Saving..."
                    // A null result counts as success and calls onSaved. Any other result replaces
                    // the progress text as the message, and the fields stay filled for another
                    // try.
                    val error = addNotice(schoolId, authToken, userEmail, title.value, date.value, time.value, imageFile.value)
                    isSaving.value = false
                    if (error == null) onSaved() else message.value = error
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(enabled = !isSaving.value, onClick = onDismiss) { Text("Cancel") } }
    )
}
