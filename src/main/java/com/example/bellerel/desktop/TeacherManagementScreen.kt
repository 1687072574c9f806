/*
 * Shows a school's staff, loaded by loadSchoolStaff whenever schoolId or authToken changes and
 * sorted by StaffByNameComparator. It also offers a dialog to add a member and a dialog to edit
 * one member's permissions. The staff list, the loading flag and the selected member are
 * MutableState holders shared by the list rows, this screen and StaffPermissionsDialog. A non-null
 * selection opens the permissions dialog, and setting it back to null closes it. After any
 * successful save, the whole list is fetched again instead of being patched locally.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Staff management: the school's staff as StaffCards, add a member, and a member's permissions.
 * Reached only through guardedNavigate, which holds the StaffManagement licence gate.
 */
@Composable
internal fun TeacherManagementScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    // Saves run in this composition's scope, so they are cancelled if the screen leaves
    // composition before they finish.
    val scope = rememberCoroutineScope()
    // These three are kept as raw MutableState objects rather than delegated vars because they are
    // handed to other composables, which write them.
    val staffList = remember { mutableStateOf<List<DesktopStaff>>(emptyList()) }
    val isLoadingStaff = remember { mutableStateOf(true) }
    val selectedStaffForPerms = remember { mutableStateOf<DesktopStaff?>(null) }
    var adding by remember { mutableStateOf(false) }
    var addError by remember { mutableStateOf<String?>(null) }

    // The effect restarts whenever the school or token changes. isLoadingStaff starts true, so the
    // first frame shows the spinner rather than "No staff yet."
    LaunchedEffect(schoolId, authToken) {
        isLoadingStaff.value = true
        staffList.value = loadSchoolStaff(schoolId, authToken)
        isLoadingStaff.value = false
    }

    ScreenFrame("Teacher Management", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Staff: ${staffList.value.size}", style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
            if (isLoadingStaff.value) CircularProgressIndicator(Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            // The error is cleared on each open, so a failure from an earlier attempt is not shown
            // on a fresh form.
            Button(onClick = { addError = null; adding = true }) { Text("Add Staff") }
        }
        // The list is sorted again on every recomposition, and staffList itself keeps the loader's
        // order.
        val items = staffList.value.sortedWith(StaffByNameComparator())
        // This is gated on loading having finished, so an empty list that is still being fetched
        // is not reported as having no staff.
        if (!isLoadingStaff.value && items.isEmpty()) Text("No staff yet.")
        LazyColumn(Modifier.fillMaxWidth()) {
            // Each row is built with the same state holders as this screen, so whatever a row
            // changes appears here on the next recomposition.
            items(count = items.size, contentType = StaffContentTypeFunction({ null }, items)) { index ->
                StaffListItemContent(items, scope, authToken, schoolId, isLoadingStaff, staffList, selectedStaffForPerms)(this, index)
            }
        }
    }

    if (adding) {
        // The form starts from a default DesktopStaff. The dialog stays open until a save
        // succeeds.
        StaffFormDialog(
            title = "Add Staff",
            initial = DesktopStaff(),
            error = addError,
            onDismiss = { adding = false },
            onSave = { staff ->
                scope.launch {
                    // A null result counts as failure: the dialog stays open with the message, so
                    // the user can retry without retyping.
                    if (saveStaffMember(schoolId, authToken, staff) == null) {
                        addError = "Could not save the staff member."
                    } else {
                        // The dialog is closed before the reload, so the spinner shows on the
                        // screen while the list refreshes.
                        adding = false
                        isLoadingStaff.value = true
                        staffList.value = loadSchoolStaff(schoolId, authToken)
                        isLoadingStaff.value = false
                    }
                }
            }
        )
    }
    // Any non-null selection, however it was set, brings up the dialog for that member.
    selectedStaffForPerms.value?.let { staff ->
        StaffPermissionsDialog(staff, scope, authToken, schoolId, selectedStaffForPerms, isLoadingStaff, staffList)
    }
}

/** The member's permission flags as checkboxes; Save writes them and reloads the list. */
@Composable
private fun StaffPermissionsDialog(
    staff: DesktopStaff,
    scope: CoroutineScope,
    authToken: String,
    schoolId: String,
    selectedStaffForPerms: MutableState<DesktopStaff?>,
    isLoadingStaff: MutableState<Boolean>,
    staffList: MutableState<List<DesktopStaff>>
) {
    // Keyed on staff, so picking a different member discards the previous member's unsaved ticks
    // and error.
    var perms by remember(staff) { mutableStateOf(staff.permissions) }
    var error by remember(staff) { mutableStateOf<String?>(null) }
    // Each entry holds a label, the current value, and a setter that copies perms with that one
    // flag changed. For example, ticking "Bulk photo" on all-false perms gives a copy where only
    // bulk_photo is true. The list is rebuilt from the latest perms on each recomposition, so the
    // setters never copy stale state.
    val flags = listOf<Triple<String, Boolean, (Boolean) -> StaffPermissions>>(
        Triple("View students", perms.view_student) { perms.copy(view_student = it) },
        Triple("Edit / delete students", perms.edit_delete_student) { perms.copy(edit_delete_student = it) },
        Triple("Add students", perms.add_student) { perms.copy(add_student = it) },
        Triple("Mark attendance", perms.mark_attendance) { perms.copy(mark_attendance = it) },
        Triple("Exam schedule", perms.exam_schedule) { perms.copy(exam_schedule = it) },
        Triple("Upload result", perms.upload_result) { perms.copy(upload_result = it) },
        Triple("View news feed", perms.view_news_feed) { perms.copy(view_news_feed = it) },
        Triple("View attendance report", perms.view_attendance_report) { perms.copy(view_attendance_report = it) },
        Triple("Send absent student message", perms.send_absent_student_message) { perms.copy(send_absent_student_message = it) },
        Triple("Bulk message", perms.bulk_message) { perms.copy(bulk_message = it) },
        Triple("Bulk photo", perms.bulk_photo) { perms.copy(bulk_photo = it) },
    )
    // Dismissing or cancelling only clears the selection. The edited perms live only in this
    // dialog's remembered state and are dropped.
    AlertDialog(
        onDismissRequest = { selectedStaffForPerms.value = null },
        title = { Text("Permissions: ${staff.name.orEmpty()}") },
        text = {
            Column {
                flags.forEach { (label, checked, set) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = checked, onCheckedChange = { perms = set(it) })
                        Text(label)
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // On failure the dialog stays open with its edits intact, so Save can simply
                    // be pressed again.
                    if (!saveStaffPermissions(authToken, staff.id.orEmpty(), perms)) {
                        error = "Could not save the permissions."
                        return@launch
                    }
                    // The dialog is closed first, then the list is reloaded so the rows reflect
                    // the saved permissions.
                    selectedStaffForPerms.value = null
                    isLoadingStaff.value = true
                    staffList.value = loadSchoolStaff(schoolId, authToken)
                    isLoadingStaff.value = false
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { selectedStaffForPerms.value = null }) { Text("Cancel") } }
    )
}
