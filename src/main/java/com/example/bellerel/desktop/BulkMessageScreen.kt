package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.launch

/** Screen.BulkMessage: a message to one class and section's parents, through the school's channel. */
@Composable
internal fun BulkMessageScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sections = remember { mutableStateOf<List<StudentDataSync.ClassSectionKey>>(emptyList()) }
    val selected = remember { mutableStateOf<StudentDataSync.ClassSectionKey?>(null) }
    val students = remember { mutableStateOf<List<Student>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val useIndiaCode = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(true) }
    val isSending = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0 to 0) }
    val result = remember { mutableStateOf<DesktopMessageResult?>(null) }
    val status = remember { mutableStateOf("") }
    val schoolShortName = remember { mutableStateOf("") }

    LaunchedEffect(schoolId, authToken) {
        isLoading.value = true
        schoolShortName.value = loadCachedSchoolName(schoolId).orEmpty()
        sections.value = try {
            StudentDataSync.listClassSectionsShallow(schoolId, authToken)
        } catch (e: Exception) {
            status.value = "Could not load classes: ${e.message}"
            emptyList()
        }
        isLoading.value = false
    }
    LaunchedEffect(selected.value) {
        val key = selected.value ?: return@LaunchedEffect
        isLoading.value = true
        students.value = StudentDataSync.getStudents(schoolId, key.className, key.section, authToken)
        isLoading.value = false
    }

    ScreenFrame("Bulk Message", onBack) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ClassSectionPicker(sections.value, selected.value, enabled = !isSending.value) {
                selected.value = it
                result.value = null
            }
            if (selected.value != null) Text("${students.value.size} student(s)")
            OutlinedTextField(
                message.value, { message.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                label = { Text("Message") }, enabled = !isSending.value
            )
            Text(
                "Placeholders: {name}, {father}, {class}, {section}, {srNo}, {school}",
                style = MaterialTheme.typography.caption
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(useIndiaCode.value, { useIndiaCode.value = it }, enabled = !isSending.value)
                Text("Add India code (+91) to 10-digit numbers")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    enabled = !isSending.value && !isLoading.value && selected.value != null &&
                        students.value.isNotEmpty() && message.value.isNotBlank(),
                    onClick = {
                        val key = selected.value ?: return@Button
                        scope.launch {
                            isSending.value = true
                            result.value = null
                            status.value = "Sending..."
                            progress.value = 0 to students.value.size
                            result.value = try {
                                sendClassMessage(
                                    schoolId, authToken, key.className, key.section, students.value, message.value,
                                    useIndiaCode.value, schoolShortName.value
                                ) { done, total -> progress.value = done to total }
                            } catch (e: Exception) {
                                status.value = "Sending failed: ${e.message}"
                                null
                            }
                            if (result.value != null) status.value = ""
                            isSending.value = false
                        }
                    }
                ) { Text("Send") }
                if (isLoading.value) {
                    Spacer(Modifier.padding(start = 12.dp))
                    CircularProgressIndicator()
                }
            }
            if (isSending.value) {
                val (done, total) = progress.value
                if (done > 0 && total > 0) {
                    LinearProgressIndicator(done.toFloat() / total, Modifier.fillMaxWidth())
                    Text("$done / $total")
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            if (status.value.isNotBlank()) Text(status.value)
            result.value?.let { BulkMessageResultCard(it) }
        }
    }
}

@Composable
private fun ClassSectionPicker(
    sections: List<StudentDataSync.ClassSectionKey>,
    selected: StudentDataSync.ClassSectionKey?,
    enabled: Boolean,
    onSelect: (StudentDataSync.ClassSectionKey) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(enabled = enabled && sections.isNotEmpty(), onClick = { expanded.value = true }) {
            Text(selected?.let { "Class ${it.className} - ${it.section}" } ?: if (sections.isEmpty()) "No classes" else "Choose class and section")
        }
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            sections.forEach { key ->
                DropdownMenuItem(onClick = {
                    expanded.value = false
                    onSelect(key)
                }) { Text("Class ${key.className} - ${key.section}") }
            }
        }
    }
}

@Composable
private fun BulkMessageResultCard(result: DesktopMessageResult) {
    Card(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(Modifier.padding(12.dp)) {
            Text("Sent: ${result.successCount}   Failed: ${result.failCount}   Not on WhatsApp: ${result.nonWhatsappCount}", style = MaterialTheme.typography.subtitle1)
            result.errorMessage?.let { Text(it, color = MaterialTheme.colors.error) }
            if (result.failedNumbers.isNotEmpty()) Text("Failed: ${result.failedNumbers.joinToString(", ")}", color = Color(0xFFC62828))
            if (result.nonWhatsappNumbers.isNotEmpty()) Text("Not on WhatsApp: ${result.nonWhatsappNumbers.joinToString(", ")}")
            Spacer(Modifier.height(4.dp))
            Text("Saved in Message History.", style = MaterialTheme.typography.caption)
        }
    }
}
