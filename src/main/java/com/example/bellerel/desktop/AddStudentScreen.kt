/*
 * Collects a new student's details in remembered Compose state and lays them out as a two-column
 * form beside a photo picker and an Excel bulk-upload panel. Save launches a coroutine that hands
 * every field's MutableState to saveStudentDetailsAfterClick, so the save code reads and writes
 * the form in place. saveStudentDetails shows the steps of a save: it validates the form, checks
 * the class-section-SR key for duplicates, uploads any photo to Drive and upserts the record. When
 * Drive reports PermissionRequired, it sets retrySaveAfterGrant and showDrivePermissionDialog, and
 * the dialog's grant callback launches a save again with the same states. The Excel import goes
 * through ExcelUploadCoordinator, whose isUploading flag and displayStatus are read here rather
 * than held in this screen's state.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add Student: the form, the photo with its Drive upload, and the Excel import. */
@Composable
internal fun AddStudentScreen(schoolId: String, authToken: String, userEmail: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each field is remembered on its own so its text survives recomposition, and these same
    // MutableState objects are passed to the save functions, which write status and reset values
    // into them.
    val classes = remember { mutableStateOf("") }
    val section = remember { mutableStateOf("") }
    val srNo = remember { mutableStateOf("") }
    val studentName = remember { mutableStateOf("") }
    val fatherName = remember { mutableStateOf("") }
    val motherName = remember { mutableStateOf("") }
    val dob = remember { mutableStateOf("") }
    val mobileNo = remember { mutableStateOf("") }
    val rollNo = remember { mutableStateOf("") }
    val bloodGroup = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // Disables Save and shows the spinner. saveStudentDetails sets it only after the
    // required-field check passes and clears it in its finally block.
    val isLoading = remember { mutableStateOf(false) }
    val uploadStatus = remember { mutableStateOf("") }
    // The chosen photo. Changing it reruns the preview's produceState and switches the button
    // label between Choose and Change.
    val selectedPhotoFile = remember { mutableStateOf<File?>(null) }
    // Records that a save stopped for a Drive permission request, so a later grant resumes it.
    // Dismissing the dialog clears it.
    val retrySaveAfterGrant = remember { mutableStateOf(false) }
    val showDrivePermissionDialog = remember { mutableStateOf(false) }
    // These two states are created here and handed to DrivePermissionDialog while it asks for
    // access.
    val isRequestingDrive = remember { mutableStateOf(false) }
    val driveStatus = remember { mutableStateOf("") }
    // Runs after a successful save. It clears the per-student fields and the photo but leaves
    // Class and Section filled for the next entry.
    val onSuccess = {
        listOf(srNo, studentName, fatherName, motherName, dob, mobileNo, rollNo, bloodGroup, address).forEach { it.value = "" }
        selectedPhotoFile.value = null
    }

    ScreenFrame("Add Student", onBack) {
        Row(Modifier.verticalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.widthIn(max = 600.dp)) {
                // Eleven label-state pairs, chunked in twos, give six rows, and the last row holds
                // only Address.
                listOf(
                    "Class" to classes, "Section" to section, "SR No" to srNo, "Student name" to studentName,
                    "Father's name" to fatherName, "Mother's name" to motherName, "Date of birth (dd-MM-yyyy)" to dob,
                    "Mobile" to mobileNo, "Roll no" to rollNo, "Blood group" to bloodGroup, "Address" to address,
                ).chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        pair.forEach { (label, state) ->
                            OutlinedTextField(
                                state.value, { state.value = it }, Modifier.weight(1f),
                                label = { Text(label) }, singleLine = true
                            )
                        }
                        // Fills the empty half of the single-field last row so Address keeps the
                        // same width as the fields above it.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.size(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The save runs in the screen's coroutine scope. A second click is blocked
                    // only once isLoading has become true.
                    Button(enabled = !isLoading.value, onClick = {
                        scope.launch {
                            saveStudentDetailsAfterClick(
                                schoolId, authToken, userEmail, onSuccess, isLoading, classes, section, srNo,
                                uploadStatus, selectedPhotoFile, retrySaveAfterGrant, showDrivePermissionDialog,
                                studentName, fatherName, motherName, dob, mobileNo, rollNo, bloodGroup, address
                            )
                        }
                    }) { Text("Save") }
                    Spacer(Modifier.width(12.dp))
                    if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
                }
                if (uploadStatus.value.isNotBlank()) Text(uploadStatus.value, style = MaterialTheme.typography.body2)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Decodes the chosen file on the IO dispatcher and is keyed on the file, so a new
                // choice reloads the preview. An unreadable file yields null, which means no
                // preview and no error.
                val photo by produceState<ImageBitmap?>(null, selectedPhotoFile.value) {
                    value = selectedPhotoFile.value?.let { file ->
                        withContext(Dispatchers.IO) { runCatching { file.inputStream().use { loadImageBitmap(it) } }.getOrNull() }
                    }
                }
                photo?.let { Image(it, "Selected photo", Modifier.size(160.dp)) }
                OutlinedButton(onClick = { scope.launch { pickStudentPhoto(selectedPhotoFile) } }) {
                    Text(if (selectedPhotoFile.value == null) "Choose photo" else "Change photo")
                }
                Spacer(Modifier.size(24.dp))
                Text("Bulk upload", style = MaterialTheme.typography.subtitle1)
                // Disabled while ExcelUploadCoordinator reports an upload in progress. The
                // blocking Swing chooser runs on Dispatchers.IO, and cancelling it starts nothing.
                OutlinedButton(enabled = !ExcelUploadCoordinator.isUploading, onClick = {
                    scope.launch {
                        val file = withContext(Dispatchers.IO) { openExcelPicker() }
                        if (file != null) ExcelUploadCoordinator.start(file, schoolId, authToken)
                    }
                }) { Text("Upload Excel (.xlsx)") }
                val excelStatus = ExcelUploadCoordinator.displayStatus()
                if (excelStatus.isNotBlank()) Text(excelStatus, Modifier.widthIn(max = 320.dp), style = MaterialTheme.typography.body2)
            }
        }
    }

    // Shown when a save stopped for Drive access. A grant relaunches the save only if
    // retrySaveAfterGrant is still set, and the flag is cleared first so a repeated grant callback
    // starts no second save.
    if (showDrivePermissionDialog.value) {
        DrivePermissionDialog(
            "The student's photo is kept in your Google Drive. Allow access to upload it.",
            userEmail, scope, isRequestingDrive, driveStatus,
            onAccessGranted = {
                if (retrySaveAfterGrant.value) {
                    retrySaveAfterGrant.value = false
                    scope.launch {
                        saveStudentDetailsAfterDialog(
                            schoolId, authToken, userEmail, onSuccess, isLoading, classes, section, srNo,
                            uploadStatus, selectedPhotoFile, retrySaveAfterGrant, showDrivePermissionDialog,
                            studentName, fatherName, motherName, dob, mobileNo, rollNo, bloodGroup, address
                        )
                    }
                }
            },
            onDismiss = {
                showDrivePermissionDialog.value = false
                retrySaveAfterGrant.value = false
            }
        )
    }
}

/**
 * Saves the form: required fields, the duplicate check, the photo upload to Drive (stopping for
 * the permission dialog when Drive asks for it), then the student record with its parent index and
 * parent view.
 */
internal suspend fun saveStudentDetails(
    schoolId: String, authToken: String, userEmail: String, onSuccess: () -> Unit,
    isLoading: MutableState<Boolean>, classes: MutableState<String>,
    section: MutableState<String>, srNo: MutableState<String>,
    uploadStatus: MutableState<String>, selectedPhotoFile: MutableState<File?>,
    retrySaveAfterGrant: MutableState<Boolean>, showDrivePermissionDialog: MutableState<Boolean>,
    studentName: MutableState<String>, fatherName: MutableState<String>,
    motherName: MutableState<String>, dob: MutableState<String>,
    mobileNo: MutableState<String>, rollNo: MutableState<String>,
    bloodGroup: MutableState<String>, address: MutableState<String>,
) {
    // Class, section and SR No are trimmed once here, and these trimmed values feed both the
    // duplicate key and the saved record.
    val cls = classes.value.trim()
    val sec = section.value.trim()
    val sr = srNo.value.trim()
    // Only these four fields are required, and the name is checked only for blankness. This return
    // comes before isLoading is set, so the spinner never appears for an incomplete form.
    if (cls.isEmpty() || sec.isEmpty() || sr.isEmpty() || studentName.value.isBlank()) {
        uploadStatus.value = "Class, section, SR No and student name are required."
        return
    }
    isLoading.value = true
    try {
        uploadStatus.value = "Checking SR No..."
        // The key is lowercased so the check ignores case. Class 5, section A, SR 12 and class 5,
        // section a, SR 12 both give "5|a|12".
        val key = "${cls.lowercase()}|${sec.lowercase()}|${sr.lowercase()}"
        // Returning inside the try still runs the finally block, which clears isLoading.
        if (key in StudentDataSync.identityKeysPreferLocal(schoolId, authToken)) {
            uploadStatus.value = "SR No $sr already exists in class $cls-$sec."
            return
        }
        var profileImageId: String? = null
        val photo = selectedPhotoFile.value
        // With no photo, profileImageId stays null and the record is saved without an image.
        if (photo != null) {
            uploadStatus.value = "Uploading photo..."
            when (val result = DesktopGoogleDriveService.uploadStudentPhoto(photo, sr, userEmail)) {
                is DesktopGoogleDriveService.DriveUploadResult.Success -> profileImageId = result.fileId
                // Returns before anything is written. The screen's dialog later launches a save
                // again with the same form states, which goes back through its own checks.
                DesktopGoogleDriveService.DriveUploadResult.PermissionRequired -> {
                    uploadStatus.value = "Google Drive access is needed to upload the photo."
                    retrySaveAfterGrant.value = true
                    showDrivePermissionDialog.value = true
                    return
                }
                is DesktopGoogleDriveService.DriveUploadResult.Failed -> {
                    uploadStatus.value = "Photo upload failed: ${result.message}"
                    return
                }
            }
        }
        uploadStatus.value = "Saving..."
        // Every text field is trimmed, and uid is set to the school id.
        val student = Student(
            srNo = sr, studentName = studentName.value.trim(), fatherName = fatherName.value.trim(),
            motherName = motherName.value.trim(), dateOfBirth = dob.value.trim(), mobileNo = mobileNo.value.trim(),
            classes = cls, section = sec, rollNo = rollNo.value.trim(), bloodGroup = bloodGroup.value.trim(),
            addressPta = address.value.trim(), profileImageId = profileImageId, uid = schoolId,
        )
        // On a false result the form is left filled, so the user can press Save again without
        // retyping.
        if (StudentDataSync.upsertStudentRemote(schoolId, authToken, student, touchVersion = true, mergeExisting = false)) {
            uploadStatus.value = "Student ${student.studentName} saved."
            onSuccess()
        } else {
            uploadStatus.value = "Save failed. Please try again."
        }
    } finally {
        isLoading.value = false
    }
}

/** A Swing chooser limited to .xlsx workbooks; null when cancelled. */
private fun openExcelPicker(): File? {
    // showOpenDialog with a null parent gives the chooser no owner window and blocks until it
    // closes, which is why the screen calls it on Dispatchers.IO.
    val chooser = JFileChooser().apply {
        dialogTitle = "Select Excel File"
        fileFilter = FileNameExtensionFilter("Excel workbook (.xlsx)", "xlsx")
        // Removes the All Files choice so only the .xlsx filter is offered.
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
