/*
 * Draws one staff member's card and hosts its two dialogs: the edit form and the delete
 * confirmation. Two local flags decide which dialog is shown. Both dialogs report through the same
 * onAction callback: an edited copy means save, and null means delete. StaffFormDialog keeps its
 * own text states, seeded from the member, and returns a trimmed copy on Save. The Permissions
 * button hands its click straight to onPermissions.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One staff member with Edit (form dialog), Permissions and Delete (after a confirmation).
 */
@Composable
internal fun StaffCard(staff: DesktopStaff, onAction: StaffCardAction, onPermissions: StaffPermissionsAction) {
    // These flags belong to this card only and are remembered, so a dialog stays open across
    // recompositions until a button or a dismiss clears its flag.
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 2.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(staff.name.orEmpty(), style = MaterialTheme.typography.h6)
                // Null and blank parts are dropped before joining, so a designation "Teacher" and
                // a null qualification give just "Teacher"; if both are missing the line is empty.
                Text(listOfNotNull(staff.designation, staff.qualification).filter { it.isNotBlank() }.joinToString(" · "))
                Text(listOfNotNull(staff.email, staff.mobileNo).filter { it.isNotBlank() }.joinToString(" · "), color = Color.Gray)
            }
            TextButton(onClick = { editing = true }) { Text("Edit") }
            // onPermissions is itself a () -> Unit, so it is passed as the click handler without
            // wrapping.
            TextButton(onClick = onPermissions) { Text("Permissions") }
            TextButton(onClick = { confirmDelete = true }) { Text("Delete", color = MaterialTheme.colors.error) }
        }
    }
    if (editing) {
        // The flag is cleared before onAction runs, so the dialog closes at once; onAction gets
        // the edited member, never null, because null is kept for delete.
        StaffFormDialog(
            title = "Edit Staff",
            initial = staff,
            error = null,
            onDismiss = { editing = false },
            onSave = { editing = false; onAction(it) }
        )
    }
    if (confirmDelete) {
        // Confirming clears the flag and then calls onAction(null), which is the delete signal for
        // the callback.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete staff") },
            text = { Text("Delete ${staff.name.orEmpty()}?") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onAction(null) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

/** The staff form for adding and editing; name and email are required. */
@Composable
internal fun StaffFormDialog(
    title: String,
    initial: DesktopStaff,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (DesktopStaff) -> Unit
) {
    // Each field is seeded once from initial, because remember has no keys; if a different initial
    // arrives while the dialog stays composed, the fields keep their old text.
    var name by remember { mutableStateOf(initial.name.orEmpty()) }
    var email by remember { mutableStateOf(initial.email.orEmpty()) }
    var mobile by remember { mutableStateOf(initial.mobileNo.orEmpty()) }
    var designation by remember { mutableStateOf(initial.designation.orEmpty()) }
    var qualification by remember { mutableStateOf(initial.qualification.orEmpty()) }
    var joiningDate by remember { mutableStateOf(initial.joiningDate.orEmpty()) }
    var dob by remember { mutableStateOf(initial.dob.orEmpty()) }
    var address by remember { mutableStateOf(initial.address.orEmpty()) }
    // Save is enabled only while name and email are non-blank; every field is trimmed and copied
    // onto initial, so its id and any fields not shown here carry over.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.width(420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(email, { email = it }, label = { Text("Email (sign-in)") }, singleLine = true)
                OutlinedTextField(mobile, { mobile = it }, label = { Text("Mobile") }, singleLine = true)
                OutlinedTextField(designation, { designation = it }, label = { Text("Designation") }, singleLine = true)
                OutlinedTextField(qualification, { qualification = it }, label = { Text("Qualification") }, singleLine = true)
                OutlinedTextField(joiningDate, { joiningDate = it }, label = { Text("Joining date") }, singleLine = true)
                OutlinedTextField(dob, { dob = it }, label = { Text("Date of birth") }, singleLine = true)
                // Address is the only field without singleLine, so it can wrap over several lines.
                OutlinedTextField(address, { address = it }, label = { Text("Address") })
                // StaffCard passes null here, so the error line appears only for callers that
                // supply one.
                if (error != null) Text(error, color = MaterialTheme.colors.error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && email.isNotBlank(),
                onClick = {
                    onSave(
                        initial.copy(
                            name = name.trim(), email = email.trim(), mobileNo = mobile.trim(),
                            designation = designation.trim(), qualification = qualification.trim(),
                            joiningDate = joiningDate.trim(), dob = dob.trim(), address = address.trim()
                        )
                    )
                }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
