/*
 * Shows and edits the exam schedule of one class section. Picking a section clears the lists and
 * calls reload, which runs loadExamSchedule in the screen's coroutine scope and fills exams and
 * classTests. The add dialogs call reload once saved, and every delete waits in pendingDelete as a
 * label with a suspend action until it is confirmed, then reloads. Load, save and PDF errors are
 * caught and written to the single status line. The timetable button builds its rows from the
 * lists currently shown and passes them to ExamTimetablePdf.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Exam Schedule: the main exams and class tests of a class, add, delete and the timetable PDF. */
@Composable
internal fun ExamScheduleScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    // The scope is tied to this composable, so leaving the screen cancels any load, save or delete
    // still running.
    val scope = rememberCoroutineScope()
    val selectedClass = remember { mutableStateOf<String?>(null) }
    val selectedSection = remember { mutableStateOf<String?>(null) }
    val exams = remember { mutableStateOf<List<MainExamModel>>(emptyList()) }
    val classTests = remember { mutableStateOf<List<ClassTestModel>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val showAddExam = remember { mutableStateOf(false) }
    val showAddTest = remember { mutableStateOf(false) }
    // Holds the confirmation label and the action that performs the delete; null means no dialog.
    // Storing the action as a lambda lets one dialog serve both main exams and class tests.
    val pendingDelete = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }

    // Does nothing until both class and section are set. The picks are read when reload is called,
    // so a load already running keeps the class it started with.
    val reload: () -> Unit = {
        val className = selectedClass.value
        val section = selectedSection.value
        if (className != null && section != null) {
            scope.launch {
                isLoading.value = true
                try {
                    val (loadedExams, loadedTests) = loadExamSchedule(schoolId, authToken, className, section)
                    exams.value = loadedExams
                    classTests.value = loadedTests
                    // On success status either shows the empty-schedule message or is cleared,
                    // which also removes an earlier error.
                    status.value = if (loadedExams.isEmpty() && loadedTests.isEmpty()) "No exams scheduled for this class." else ""
                } catch (e: Exception) {
                    // The lists keep what they held before the failure.
                    status.value = "Could not load the exam schedule: ${e.message}"
                } finally {
                    // finally clears the spinner whether the load succeeds, fails or is cancelled.
                    isLoading.value = false
                }
            }
        }
    }
    // Builds the label from nullable fields. Example: subject "Maths" with a null date gives
    // "class test Maths ()". A null resultId becomes an empty id.
    val onDeleteTest: (ClassTestModel) -> Unit = { test ->
        pendingDelete.value = "class test ${test.subject.orEmpty()} (${test.date.orEmpty()})" to suspend {
            ExamScheduleSubjectDeduper.deleteClassTestEverywhere(schoolId, authToken, test.resultId.orEmpty())
        }
    }

    ScreenFrame("Exam Schedule", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This lambda is passed on as the section callback, so it runs when a section is
            // picked, not when a class is picked. It clears the old lists before reload fills them
            // again.
            ExamClassSectionPickers(schoolId, authToken, selectedClass, selectedSection) {
                exams.value = emptyList()
                classTests.value = emptyList()
                reload()
            }
            Spacer(Modifier.width(12.dp))
            if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        // Read once per composition. The PDF button and the exam delete actions capture these
        // values.
        val className = selectedClass.value
        val section = selectedSection.value
        // Add and PDF are enabled only when both picks are set. Picking a new class clears the
        // section, which disables them again.
        val picked = className != null && section != null
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { showAddExam.value = true }, enabled = picked) { Text("Add main exam") }
            Button(onClick = { showAddTest.value = true }, enabled = picked) { Text("Add class test") }
            OutlinedButton(
                enabled = picked,
                onClick = {
                    scope.launch {
                        // Rows come from the lists as currently shown; no fresh load is made.
                        val rows = ExamTimetablePdf.rowsFromMainExams(exams.value) +
                            ExamTimetablePdf.rowsFromClassTests(classTests.value)
                        status.value = try {
                            val file = ExamTimetablePdf.createAndOpen(
                                schoolId, authToken, className.orEmpty(), section.orEmpty(), "Exam Schedule", rows
                            )
                            // A null file with no rows is reported as nothing to print; a null
                            // file with rows is reported as not saved.
                            when {
                                file != null -> "Timetable saved: ${file.absolutePath}"
                                rows.isEmpty() -> "Nothing to print."
                                else -> "Timetable not saved."
                            }
                        } catch (e: Exception) {
                            "Could not make the timetable: ${e.message}"
                        }
                    }
                }
            ) { Text("Timetable PDF") }
        }
        // Every status message uses the error colour, including the empty-schedule and saved
        // messages.
        if (status.value.isNotBlank()) Text(status.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
        Spacer(Modifier.height(8.dp))
        // Captured once, so the key, content type and card below all index the same list.
        val tests = classTests.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (exams.value.isNotEmpty()) item { Text("Main exams", style = MaterialTheme.typography.h6) }
            items(exams.value) { exam ->
                MainExamScheduleCard(exam) {
                    // exam.key is the id to delete when it is non-blank; otherwise resultId is
                    // used.
                    pendingDelete.value = "exam ${exam.resultName}" to suspend {
                        ExamScheduleSubjectDeduper.deleteExamEverywhere(
                            schoolId, authToken, className.orEmpty(), section.orEmpty(), exam.key.ifBlank { exam.resultId }
                        )
                    }
                }
            }
            if (tests.isNotEmpty()) item { Text("Class tests", style = MaterialTheme.typography.h6) }
            // Indexed items take key and content-type function objects over the same tests list.
            // The key is resultId, with null becoming an empty string.
            items(
                tests.size,
                key = ClassTestItemKey({ it.resultId.orEmpty() }, tests),
                contentType = ClassTestItemContentType(ClassTestItemsNoContentType, tests)
            ) { index ->
                ClassTestCard(tests[index], ClassTestDeleteAction(onDeleteTest, tests[index]))
            }
        }
    }

    // orEmpty turns an unset pick into an empty string for the dialog.
    if (showAddExam.value) {
        AddMainExamDialog(scope, schoolId, authToken, selectedClass.value.orEmpty(), selectedSection.value.orEmpty(), status,
            onDismiss = { showAddExam.value = false },
            onSaved = { showAddExam.value = false; reload() })
    }
    // Same pattern as the main exam dialog: a save closes it and reloads.
    if (showAddTest.value) {
        AddClassTestDialog(scope, schoolId, authToken, selectedClass.value.orEmpty(), selectedSection.value.orEmpty(), status,
            onDismiss = { showAddTest.value = false },
            onSaved = { showAddTest.value = false; reload() })
    }
    // Clearing pendingDelete closes the dialog at once. The captured action still runs in the
    // launched coroutine, and reload then refreshes the lists.
    pendingDelete.value?.let { (label, delete) ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete") },
            text = { Text("Delete $label?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch {
                        delete()
                        reload()
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } }
        )
    }
}

/**
 * The chip gets every subject date of the exam, and each subject shows on its own line.
 */
@Composable
private fun MainExamScheduleCard(exam: MainExamModel, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth(), elevation = 0.dp, border = BorderStroke(1.dp, FeeUi.CardStroke)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank exam name shows as "Exam".
                Text(exam.resultName.ifBlank { "Exam" }, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                ExamStatusChip(exam.subjects.orEmpty().map { it.date })
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete exam") }
            }
            exam.subjects.orEmpty().forEach { s ->
                val marks = if (s.marks.isBlank()) "" else "  ·  Max ${s.marks}"
                Text(
                    "${s.subjectName}  ·  ${s.date.ifBlank { "-" }}  ·  ${ExamScheduleTimeFormat.displayOrDash(s.time)}$marks",
                    color = FeeUi.TextSecondary
                )
            }
        }
    }
}

@Composable
private fun ClassTestCard(test: ClassTestModel, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth(), elevation = 0.dp, border = BorderStroke(1.dp, FeeUi.CardStroke)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A null or blank exam type shows as "Class Test".
                Text("${test.examType.orEmpty().ifBlank { "Class Test" }}: ${test.subject.orEmpty()}", fontWeight = FontWeight.SemiBold)
                Text(
                    "${test.date.orEmpty().ifBlank { "-" }}  ·  ${ExamScheduleTimeFormat.displayOrDash(test.time)}",
                    color = FeeUi.TextSecondary
                )
                // The syllabus line appears only when the syllabus is non-blank.
                if (!test.syllabus.isNullOrBlank()) Text("Syllabus: ${test.syllabus}", color = FeeUi.TextSecondary)
            }
            // The chip is given the single test date, which may be null.
            ExamStatusChip(listOf(test.date))
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete class test") }
        }
    }
}

@Composable
private fun AddMainExamDialog(
    scope: CoroutineScope,
    schoolId: String,
    authToken: String,
    className: String,
    section: String,
    status: MutableState<String>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    // remember keeps the first class and section passed in, even if the arguments change while the
    // dialog is open.
    val name = remember { mutableStateOf("") }
    val classState = remember { mutableStateOf(className) }
    val sectionState = remember { mutableStateOf(section) }
    // Starts with one empty subject row. The remove button is disabled while only one row is left,
    // so at least one row stays.
    val subjects = remember { mutableStateListOf(SubjectModel()) }
    val saving = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add main exam · Class $className-$section") },
        text = {
            Column(Modifier.width(560.dp).heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Exam name") }, singleLine = true)
                // Each edit replaces the row with a copy at the same index, so the state list sees
                // the change and redraws.
                subjects.forEachIndexed { index, subject ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(subject.subjectName, { subjects[index] = subject.copy(subjectName = it) },
                            label = { Text("Subject") }, singleLine = true, modifier = Modifier.weight(1.3f))
                        OutlinedTextField(subject.date, { subjects[index] = subject.copy(date = it) },
                            label = { Text("Date") }, placeholder = { Text("dd-MM-yyyy") }, singleLine = true, modifier = Modifier.weight(1.2f))
                        OutlinedTextField(subject.time, { subjects[index] = subject.copy(time = it) },
                            label = { Text("Time") }, placeholder = { Text("10:00 AM - 01:00 PM") }, singleLine = true, modifier = Modifier.weight(1.5f))
                        // Non-digits are dropped as typed; for example, "1O0" becomes "10".
                        OutlinedTextField(subject.marks, { subjects[index] = subject.copy(marks = it.filter(Char::isDigit)) },
                            label = { Text("Max") }, placeholder = { Text("100") }, singleLine = true, modifier = Modifier.weight(0.8f))
                        // Removing by index shifts the later rows up, and the list redraws from
                        // the new order.
                        IconButton(onClick = { subjects.removeAt(index) }, enabled = subjects.size > 1) {
                            Icon(Icons.Filled.Close, contentDescription = "Remove subject")
                        }
                    }
                }
                TextButton(onClick = { subjects.add(SubjectModel()) }) { Text("Add subject") }
            }
        },
        confirmButton = {
            Button(
                enabled = !saving.value && name.value.isNotBlank(),
                onClick = {
                    saving.value = true
                    scope.launch {
                        // Save is enabled only with a non-blank name and no save running. saving
                        // is set before launch, so a second click cannot start a second save.
                        // Errors go to the screen's status line, and finally re-enables Save.
                        try {
                            saveMainExam(subjects, schoolId, authToken, onSaved, name, classState, sectionState)
                        } catch (e: Exception) {
                            status.value = "Could not save the exam: ${e.message}"
                        } finally {
                            saving.value = false
                        }
                    }
                }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun AddClassTestDialog(
    scope: CoroutineScope,
    schoolId: String,
    authToken: String,
    className: String,
    section: String,
    status: MutableState<String>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val subject = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    val syllabus = remember { mutableStateOf("") }
    // Like the main exam dialog, this keeps its own copy of the picks as state objects for the
    // save.
    val classState = remember { mutableStateOf(className) }
    val sectionState = remember { mutableStateOf(section) }
    val saving = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add class test · Class $className-$section") },
        text = {
            Column(Modifier.width(420.dp)) {
                OutlinedTextField(subject.value, { subject.value = it }, label = { Text("Subject") }, singleLine = true)
                OutlinedTextField(date.value, { date.value = it }, label = { Text("Date") }, placeholder = { Text("dd-MM-yyyy") }, singleLine = true)
                OutlinedTextField(time.value, { time.value = it }, label = { Text("Time") }, placeholder = { Text("10:00 AM") }, singleLine = true)
                OutlinedTextField(syllabus.value, { syllabus.value = it }, label = { Text("Syllabus") })
            }
        },
        confirmButton = {
            Button(
                enabled = !saving.value && subject.value.isNotBlank(),
                onClick = {
                    saving.value = true
                    scope.launch {
                        // Only the subject must be non-blank; date, time and syllabus may be left
                        // empty. Errors go to the screen's status line, and finally re-enables
                        // Save.
                        try {
                            saveClassTest(schoolId, authToken, onSaved, time, classState, sectionState, date, syllabus, subject)
                        } catch (e: Exception) {
                            status.value = "Could not save the class test: ${e.message}"
                        } finally {
                            saving.value = false
                        }
                    }
                }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
