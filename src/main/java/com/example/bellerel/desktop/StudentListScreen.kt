/*
 * Lists a school's students by class and section, and lets permitted users delete or edit a
 * student or publish one to the parent portal. StudentListScreen loads the class and section pairs
 * once for each school and token. A pick in ClassSectionPickers reloads the list through
 * refreshStudentList, which fills studentsState from StudentDataSync.getStudents and shows a
 * spinner while isLoadingState is true. The selected class, section, list and loading flag are
 * passed into each row and into loadStudentPortal, so a row's action reloads the same list the
 * screen shows. A delete is confirmed in a dialog driven by pendingDelete, and a successful delete
 * reloads the list.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Student List: class and section pickers, the section's students, edit, delete and the parent portal. */
@Composable
internal fun StudentListScreen(
    schoolId: String,
    authToken: String,
    userRole: UserRole,
    userEmail: String,
    staffPermissions: StaffPermissions,
    onBack: () -> Unit,
) {
    // Loads and deletes run in this composition-bound scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The class and section must both be non-null before refreshStudentList loads anything.
    val selectedClassState = remember { mutableStateOf<String?>(null) }
    val selectedSectionState = remember { mutableStateOf<String?>(null) }
    val studentsState = remember { mutableStateOf<List<Student>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(false) }
    // Filled by the LaunchedEffect below, and refilled only when schoolId or authToken changes.
    val pairs = remember { mutableStateOf<List<StudentDataSync.ClassSectionKey>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    // A non-null value shows the confirmation dialog. Dismiss, Cancel and Delete all set it back
    // to null.
    val pendingDelete = remember { mutableStateOf<Student?>(null) }
    // Gates only the delete button here. The row's Edit button is gated on its own in
    // DetailedStudentListItem, from loaded settings.
    val canEditDelete = userRole == UserRole.Admin || staffPermissions.edit_delete_student

    // An empty result puts the message in status, which is drawn in the error colour below.
    LaunchedEffect(schoolId, authToken) {
        pairs.value = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
        if (pairs.value.isEmpty()) status.value = "No classes found."
    }

    ScreenFrame("Student List", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking a class clears the list so the previous class's students are not shown under
            // the new class. The trailing lambda is the reload handed to the pickers.
            ClassSectionPickers(pairs.value, selectedClassState, selectedSectionState, onClassPicked = { studentsState.value = emptyList() }) {
                refreshStudentList(
                    scope, selectedClassState, studentsState, schoolId, authToken, isLoadingState, selectedSectionState
                )
            }
            Spacer(Modifier.width(12.dp))
            if (isLoadingState.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        // Hidden while blank. A successful delete sets it back to "".
        if (status.value.isNotBlank()) Text(status.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
        Spacer(Modifier.height(8.dp))
        // Read once per composition so the key, content type and delete button all index the same
        // list.
        val students = studentsState.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by srNo, falling back to the index when srNo is null.
            items(
                students.size,
                key = StudentListItemKey({ index, student -> student.srNo ?: index }, students),
                contentType = StudentListContentType(students),
            ) { index ->
                val itemScope = this
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // StudentListItem returns the content for one row, which is called at once
                        // with this item scope and index. It gets the screen's state so its
                        // actions can reload the list.
                        StudentListItem(
                            students, userRole, userEmail, scope, schoolId, authToken,
                            selectedClassState, studentsState, isLoadingState, selectedSectionState
                        )(itemScope, index)
                    }
                    if (canEditDelete) {
                        // Captures the student at this index now, so the dialog keeps the same
                        // student even if the list reloads behind it.
                        IconButton(onClick = { pendingDelete.value = students[index] }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete")
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while pendingDelete holds a student.
    pendingDelete.value?.let { student ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete student") },
            text = { Text("Delete ${student.studentName.orEmpty()} (SR ${student.srNo.orEmpty()})?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch {
                        // The dialog has already closed before this runs. Only the result sets the
                        // status text.
                        val ok = StudentDataSync.deleteStudentRemote(schoolId, authToken, student)
                        status.value = if (ok) "" else "Delete failed."
                        if (ok) {
                            // Reloads the currently selected class and section, not the deleted
                            // student's own class and section.
                            refreshStudentList(
                                scope, selectedClassState, studentsState, schoolId, authToken, isLoadingState, selectedSectionState
                            )
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } }
        )
    }
}

/** A labelled button that opens a menu of the given options. */
@Composable
internal fun PickerField(label: String, value: String?, options: List<String>, onPick: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        // Disabled when there are no options, so an empty menu cannot be opened.
        OutlinedButton(onClick = { expanded.value = true }, enabled = options.isNotEmpty()) {
            Text("$label: ${value ?: "Select"}")
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        // Picking an option closes the menu before calling onPick.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(onClick = {
                    expanded.value = false
                    onPick(option)
                }) { Text(option) }
            }
        }
    }
}

/** Loads the selected class and section through the local cache into the list. */
internal fun refreshStudentList(
    scope: CoroutineScope,
    selectedClassState: MutableState<String?>,
    studentsState: MutableState<List<Student>>,
    schoolId: String,
    authToken: String,
    isLoadingState: MutableState<Boolean>,
    selectedSectionState: MutableState<String?>,
) {
    // If no class or no section is chosen, this returns with no load, and the list is left as it
    // is.
    val className = selectedClassState.value ?: return
    val sectionName = selectedSectionState.value ?: return
    scope.launch {
        isLoadingState.value = true
        // The finally block clears the spinner even if getStudents throws or the coroutine is
        // cancelled.
        try {
            setStudents(studentsState, StudentDataSync.getStudents(schoolId, className, sectionName, authToken))
        } finally {
            isLoadingState.value = false
        }
    }
}

/** Saves an edited student over its stored record. */
internal suspend fun updateStudentInFirebase(schoolId: String, student: Student, authToken: String): Boolean =
    StudentDataSync.upsertStudentRemote(schoolId, authToken, student, touchVersion = true, mergeExisting = false)

/**
 * Publishes the student to the parent portal (the parent_view summary and the parent phone index,
 * written by the merge upsert), then reloads the list.
 */
internal suspend fun loadStudentPortal(
    schoolId: String,
    student: Student,
    authToken: String,
    scope: CoroutineScope,
    selectedClassState: MutableState<String?>,
    studentsState: MutableState<List<Student>>,
    isLoadingState: MutableState<Boolean>,
    selectedSectionState: MutableState<String?>,
) {
    // The flag covers only the upsert. refreshStudentList then sets it again inside its own
    // coroutine.
    isLoadingState.value = true
    try {
        StudentDataSync.upsertStudentRemote(schoolId, authToken, student, touchVersion = false, mergeExisting = true)
    } finally {
        isLoadingState.value = false
    }
    // The upsert's Boolean is not read, so this reload runs whether or not the publish succeeded.
    refreshStudentList(scope, selectedClassState, studentsState, schoolId, authToken, isLoadingState, selectedSectionState)
}

/** Folder of the downloaded student photos. */
internal fun studentPhotoCacheDir(): File = File(System.getProperty("user.home"), ".eschool_rpg_image_cache")

/** One student row: photo, details, parent portal and (for who may) the edit dialog. */
@Composable
internal fun DetailedStudentListItem(
    index: Int,
    student: Student,
    userRole: UserRole,
    userEmail: String,
    onLaunchStudentPortal: () -> Unit,
    onStudentUpdated: (Student) -> Unit,
) {
    // Keyed on userRole, so settings are read once per role and not on every recomposition. A null
    // settings or permissions object gives false.
    val canEdit = remember(userRole) {
        userRole == UserRole.Admin || loadSettings()?.permissions?.edit_delete_student == true
    }
    val editing = remember { mutableStateOf(false) }
    // Restarts when profileImageId changes. A null or blank id leaves the photo null, which shows
    // the Person icon.
    val photo by produceState<ImageBitmap?>(null, student.profileImageId) {
        val id = student.profileImageId
        // Runs on IO because it creates the cache folder and works with files. The cached file for
        // an id is named "{id}.jpg".
        value = if (id.isNullOrBlank()) null else withContext(Dispatchers.IO) {
            val dir = studentPhotoCacheDir().apply { mkdirs() }
            loadAsyncImageBitmap(File(dir, "$id.jpg"), RemoteImage("$GOOGLE_USERCONTENT_URL/d/$id", id))
        }
    }
    Card(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val bitmap = photo
            if (bitmap != null) {
                Image(bitmap, "Photo", Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Person, "No photo", Modifier.size(56.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("$index. ${student.studentName.orEmpty()}", style = MaterialTheme.typography.subtitle1)
                Text(
                    "Class ${student.classes.orEmpty()}-${student.section.orEmpty()} · SR ${student.srNo.orEmpty()}" +
                        " · Roll ${student.rollNo.orEmpty()}",
                    style = MaterialTheme.typography.body2
                )
                Text(
                    "Father: ${student.fatherName.orEmpty()} · Mobile: ${student.mobileNo.orEmpty()}",
                    style = MaterialTheme.typography.body2
                )
            }
            TextButton(onClick = onLaunchStudentPortal) { Text("Portal") }
            // Editing is offered only when canEdit is true. Portal is always shown.
            if (canEdit) TextButton(onClick = { editing.value = true }) { Text("Edit") }
        }
    }
    if (editing.value) {
        // Save closes the dialog first, then passes the edited copy to onStudentUpdated.
        EditStudentDialog(student, onDismiss = { editing.value = false }) {
            editing.value = false
            onStudentUpdated(it)
        }
    }
}

/** Class, section and SR No form the record's path and stay as they are; the other fields are edited. */
@Composable
private fun EditStudentDialog(student: Student, onDismiss: () -> Unit, onSave: (Student) -> Unit) {
    // Keyed on the student object, so a new student rebuilds the field states and drops unsaved
    // typing. A null value is shown as an empty field and saved back as "".
    val fields = remember(student) {
        listOf(
            "Name" to student.studentName, "Father's name" to student.fatherName, "Mother's name" to student.motherName,
            "Date of birth" to student.dateOfBirth, "Mobile" to student.mobileNo, "Roll no" to student.rollNo,
            "Blood group" to student.bloodGroup, "Address" to student.addressPta,
        ).map { (label, value) -> label to mutableStateOf(value.orEmpty()) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit ${student.studentName.orEmpty()}") },
        text = {
            Column {
                // The order of this list must match v[0] to v[7] in the Save handler, which maps
                // the values by position. Adding or reordering a field means changing both places.
                // For example, a typed "  Ravi " in the first field is saved as studentName
                // "Ravi".
                fields.forEach { (label, state) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val v = fields.map { it.second.value.trim() }
                onSave(
                    student.copy(
                        studentName = v[0], fatherName = v[1], motherName = v[2], dateOfBirth = v[3],
                        mobileNo = v[4], rollNo = v[5], bloodGroup = v[6], addressPta = v[7]
                    )
                )
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
