/*
 * Forwards a student save to saveStudentDetails, passing every argument through unchanged and
 * returning its result. The form fields and UI flags arrive as MutableState holders, so any value
 * saveStudentDetails writes into them reaches the caller's UI state directly.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Arguments are forwarded by position, so this parameter order must match saveStudentDetails
 * exactly; many parameters share the type MutableState<String>, so a swap would still compile but
 * fill the wrong field.
 */
internal suspend fun saveStudentDetailsAfterClick(
    schoolId: String, authToken: String, userEmail: String, onSuccess: () -> Unit,
    isLoading: MutableState<Boolean>, classes: MutableState<String>,
    section: MutableState<String>, srNo: MutableState<String>,
    uploadStatus: MutableState<String>, selectedPhotoFile: MutableState<File?>,
    retrySaveAfterGrant: MutableState<Boolean>, showDrivePermissionDialog: MutableState<Boolean>,
    studentName: MutableState<String>, fatherName: MutableState<String>,
    motherName: MutableState<String>, dob: MutableState<String>,
    mobileNo: MutableState<String>, rollNo: MutableState<String>,
    bloodGroup: MutableState<String>, address: MutableState<String>,
) = saveStudentDetails(
    schoolId, authToken, userEmail, onSuccess, isLoading, classes, section,
    srNo, uploadStatus, selectedPhotoFile, retrySaveAfterGrant,
    showDrivePermissionDialog, studentName, fatherName, motherName, dob,
    mobileNo, rollNo, bloodGroup, address
)
