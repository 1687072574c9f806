/*
 * Lets the user choose a class and section, then one of its main exams and a subject, type each
 * student's marks and save them. Picking a class loads its exams and students. Changing the exam,
 * the subject or the student list reloads the saved marks from each student's parent view into two
 * places: savedMarks and the editable marks map. Any difference between these two counts as
 * unsaved. With unsaved edits, a switch of exam or subject waits in a pending LocalChangeRequest
 * until the user confirms a dialog. Saving writes only the marks that changed.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Result: pick a main exam and a subject of a class, enter the students' marks and save them. */
@Composable
internal fun ResultScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val selectedClass = remember { mutableStateOf<String?>(null) }
    val selectedSection = remember { mutableStateOf<String?>(null) }
    val exams = remember { mutableStateOf<List<MainExamModel>>(emptyList()) }
    val students = remember { mutableStateOf<List<Student>>(emptyList()) }
    val selectedExam = remember { mutableStateOf<MainExamModel?>(null) }
    val selectedSubject = remember { mutableStateOf<String?>(null) }
    // The marks from the last load or save, srNo to text; edits are compared against this
    // baseline.
    val savedMarks = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The editable marks, srNo to the text typed into each field.
    val marks = remember { mutableStateMapOf<String, String>() }
    // A switch of exam or subject that waits until the user agrees to discard the edits.
    val pendingLocalChange = remember { mutableStateOf<LocalChangeRequest?>(null) }
    val showUnsavedDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Recomputed on each recomposition. For example, loading {"12":"40"} and typing 45 makes it
    // true; typing 40 back makes it false again.
    val hasUnsavedChanges = marks.toMap() != savedMarks.value

    val exam = selectedExam.value
    // The subject is matched by name; this is null when no subject is picked or the exam has no
    // subject of that name.
    val subject = exam?.subjects.orEmpty().firstOrNull { it.subjectName == selectedSubject.value }
    // Set only when the subject's marks text, once trimmed, parses as an integer; otherwise it is
    // null and the label is hidden.
    val maxMarks = subject?.marks?.trim()?.toIntOrNull()

    // Students is also a key, so once a class change loads new students, the marks for the same
    // exam and subject load again.
    LaunchedEffect(exam?.key, selectedSubject.value, students.value) {
        // Cleared first, so marks from the previous selection never show under the new one while
        // the load runs.
        savedMarks.value = emptyMap()
        marks.clear()
        val subjectName = selectedSubject.value
        if (exam != null && subjectName != null) {
            isLoading.value = true
            // The exam is read under resultId, or under key when resultId is blank;
            // saveMainExamMarks picks the id the same way.
            val loaded = loadMainExamMarks(schoolId, authToken, exam.resultId.ifBlank { exam.key }, subjectName, students.value)
            savedMarks.value = loaded
            marks.putAll(loaded)
            isLoading.value = false
        }
    }

    ScreenFrame("Result", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Runs after a class and section are picked: the exam, the subject and the exam list
            // are cleared before the new ones load.
            ExamClassSectionPickers(schoolId, authToken, selectedClass, selectedSection) {
                val className = selectedClass.value.orEmpty()
                val section = selectedSection.value.orEmpty()
                selectedExam.value = null
                selectedSubject.value = null
                exams.value = emptyList()
                scope.launch {
                    isLoading.value = true
                    try {
                        exams.value = loadMainExams(schoolId, authToken, className, section)
                        students.value = StudentDataSync.getStudents(schoolId, className, section, authToken)
                        // An empty list is reported in the status line, which is drawn in the
                        // error colour.
                        status.value = if (exams.value.isEmpty()) "No main exams for this class." else ""
                    } catch (e: Exception) {
                        status.value = "Could not load the exams: ${e.message}"
                    } finally {
                        isLoading.value = false
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        if (status.value.isNotBlank()) Text(status.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
        Spacer(Modifier.height(8.dp))
        val examList = exams.value
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // MainExamResultItem returns a composable lambda, which is called here with the item
            // scope and the index.
            items(examList.size) { index ->
                MainExamResultItem(
                    examList, hasUnsavedChanges, selectedExam, selectedSubject, pendingLocalChange, showUnsavedDialog
                )(this, index)
            }
        }
        if (exam != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PickerField("Subject", selectedSubject.value, exam.subjects.orEmpty().map { it.subjectName }) { picked ->
                    val request = LocalChangeRequest.SelectSubject(picked)
                    // When there are edits, the request waits for the dialog; otherwise it is
                    // applied at once.
                    if (hasUnsavedChanges) {
                        pendingLocalChange.value = request
                        showUnsavedDialog.value = true
                    } else {
                        request.applyTo(selectedExam, selectedSubject)
                    }
                }
                Spacer(Modifier.width(12.dp))
                if (maxMarks != null) Text("Max marks: $maxMarks", color = FeeUi.TextSecondary)
                Spacer(Modifier.weight(1f))
                // Enabled only when the marks differ from savedMarks, no save is running and a
                // subject is picked.
                Button(
                    enabled = hasUnsavedChanges && !isSaving.value && selectedSubject.value != null,
                    onClick = {
                        val subjectName = selectedSubject.value ?: return@Button
                        val entered = marks.toMap()
                        isSaving.value = true
                        scope.launch {
                            // entered is a copy taken before the launch, so typing during the save
                            // does not change what is written or what becomes the baseline.
                            try {
                                // Only entries that differ from the baseline are sent. For
                                // example, with saved {"1":"30","2":"40"} and entered
                                // {"1":"35","2":"40"}, only student 1 is written; a student with
                                // no saved mark counts as changed.
                                saveMainExamMarks(
                                    schoolId, authToken, exam, selectedClass.value.orEmpty(), selectedSection.value.orEmpty(),
                                    subjectName, maxMarks, entered.filter { (srNo, mark) -> savedMarks.value[srNo] != mark }
                                )
                                // The copy becomes the new baseline, so hasUnsavedChanges turns
                                // false unless the user typed during the save.
                                savedMarks.value = entered
                                status.value = ""
                            } finally {
                                // In finally, so the button is enabled again even when a write
                                // throws.
                                isSaving.value = false
                            }
                        }
                    }
                ) { Text(if (isSaving.value) "Saving…" else "Save marks") }
            }
        }
        if (exam != null && selectedSubject.value != null) {
            Spacer(Modifier.height(8.dp))
            val list = students.value
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows are keyed by srNo, or by the index for a student without one.
                items(
                    list.size,
                    key = MarksEntryKey({ index, student -> student.srNo ?: index }, list),
                    contentType = MarksEntryContentType(list)
                ) { index ->
                    val student = list[index]
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(student.rollNo.orEmpty(), Modifier.width(48.dp), color = FeeUi.TextSecondary)
                        Text(student.studentName.orEmpty(), Modifier.weight(1f))
                        OutlinedTextField(
                            value = marks[student.srNo.orEmpty()].orEmpty(),
                            onValueChange = MarksChangeHandler(student, maxMarks) { srNo, text -> marks[srNo] = text },
                            singleLine = true,
                            placeholder = { Text("Marks") },
                            modifier = Modifier.width(140.dp)
                        )
                    }
                }
            }
        }
    }

    // Discard applies the pending change, and the effect above then reloads marks for the new
    // selection, which drops the edits; both buttons and dismissing clear the pending change.
    if (showUnsavedDialog.value) {
        val dismiss = {
            pendingLocalChange.value = null
            showUnsavedDialog.value = false
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Unsaved marks") },
            text = { Text("The marks you entered are not saved. Discard them?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingLocalChange.value?.applyTo(selectedExam, selectedSubject)
                    dismiss()
                }) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Keep editing") } }
        )
    }
}

/** The marks of one subject saved for each student, read back from the parent view. */
internal suspend fun loadMainExamMarks(
    schoolId: String,
    authToken: String,
    examId: String,
    subjectName: String,
    students: List<Student>
): Map<String, String> = students.mapNotNull { student ->
    val srNo = student.srNo?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
    // Students are read one at a time; a failed or empty read leaves that student out of the
    // returned map.
    val subjects = runCatching {
        httpClient.get("$FIREBASE_BASE_URL/$schoolId/parent_view/$srNo/main_exam_results/$examId/subjects.json?auth=$authToken")
            .body<JsonObject?>()
    }.getOrNull()
    // The subject entry is found by its subjectName field rather than by its key, and the first
    // match wins.
    subjects?.values
        ?.map { it.jsonObject }
        ?.firstOrNull { it["subjectName"]?.jsonPrimitive?.contentOrNull == subjectName.trim() }
        ?.get("obtainedMarks")?.jsonPrimitive?.contentOrNull
        ?.let { srNo to it }
}.toMap()

/** Writes one subject's marks, srNo to marks, through the parent view of each student. */
internal suspend fun saveMainExamMarks(
    schoolId: String,
    authToken: String,
    exam: MainExamModel,
    className: String,
    section: String,
    subjectName: String,
    maxMarks: Int?,
    marks: Map<String, String>
) {
    // One write per changed student, in order. A throw stops the loop, and the earlier writes stay
    // in place. A null max marks is written as 0.
    marks.forEach { (srNo, obtained) ->
        DesktopParentViewHelper.writeMainExamResultSubject(
            schoolId = schoolId,
            authToken = authToken,
            srNo = srNo,
            examId = exam.resultId.ifBlank { exam.key },
            examName = exam.resultName,
            className = className,
            sectionName = section,
            subjectName = subjectName,
            obtainedMarks = obtained,
            maxMarks = maxMarks ?: 0
        )
    }
}
