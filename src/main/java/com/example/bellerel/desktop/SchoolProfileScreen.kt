/*
 * Shows the school's profile and lets the user edit it. A LaunchedEffect keyed on the school, the
 * token and a reload counter fills the profile state, and a second effect fetches the logo each
 * time its Drive id changes. Labels and edits go through profileFields and withField by position.
 * Save hands the shared states to saveSchoolProfile, while Cancel bumps the counter so the stored
 * profile is read again and the edits are dropped.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.swing.JOptionPane

/** The school's profile node as the app reads it; null when there is none yet. */
internal suspend fun loadFullSchoolProfile(schoolId: String, authToken: String): FullSchoolProfile? {
    // The profile is read under the node id resolveSchoolProfileNodeId gives for the school, the
    // same path isSchoolProfileComplete and fetchSchoolLicenseStatus read.
    val nodeId = resolveSchoolProfileNodeId(authToken, schoolId)
    // A missing node comes back from the database as JSON null, which decodes to null here; a
    // failed request or a failed decode throws to the caller.
    return httpClient.get("$FIREBASE_BASE_URL/$nodeId/school_profile.json?auth=$authToken").body<FullSchoolProfile?>()
}

/**
 * The position in this list is the index withField receives, so the two must stay in the same
 * order. Index 4, Postal address, is the only multi-line field.
 */
private val profileFields: List<Pair<String, (FullSchoolProfile) -> String>> = listOf(
    "School name" to { it.schoolName },
    "Registration number" to { it.registrationNumber },
    "School type" to { it.schoolType },
    "Medium" to { it.medium },
    "Postal address" to { it.postalAddress },
    "PIN code" to { it.pinCode },
    "Admin mobile" to { it.adminMobileNo },
    "Country code (ISO-2)" to { it.countryIso2 },
    "Country" to { it.countryName },
    "Dial code" to { it.countryDialCode },
)

/**
 * The index comes from profileFields, so index 9 (Dial code) falls to the else branch. Any index
 * past 9 would also edit the dial code.
 */
private fun FullSchoolProfile.withField(index: Int, value: String): FullSchoolProfile = when (index) {
    0 -> copy(schoolName = value)
    1 -> copy(registrationNumber = value)
    2 -> copy(schoolType = value)
    3 -> copy(medium = value)
    4 -> copy(postalAddress = value)
    5 -> copy(pinCode = value)
    6 -> copy(adminMobileNo = value)
    7 -> copy(countryIso2 = value)
    8 -> copy(countryName = value)
    else -> copy(countryDialCode = value)
}

/**
 * The school profile: shown, edited, saved through saveSchoolProfile, with the logo on Google Drive.
 * While mandatory it opens in edit mode and a save goes on through onMandatoryComplete.
 */
@Composable
internal fun SchoolProfileScreen(
    schoolId: String,
    authToken: String,
    userEmail: String,
    mandatory: Boolean,
    onMandatoryComplete: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds empty defaults until the first load finishes; the edit fields are disabled while
    // isLoading is true.
    val profile = remember { mutableStateOf(FullSchoolProfile()) }
    val isLoading = remember { mutableStateOf(true) }
    val imageRemoved = remember { mutableStateOf(false) }
    // A mandatory profile opens straight in edit mode. Otherwise the load below can still switch
    // it on.
    val isEditMode = remember { mutableStateOf(mandatory) }
    val isUploading = remember { mutableStateOf(false) }
    val logo = remember { mutableStateOf<ImageBitmap?>(null) }
    // Only a counter: raising it restarts the load effect, which is how Cancel throws away edits.
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(schoolId, authToken, reload.value) {
        isLoading.value = true
        runCatching { loadFullSchoolProfile(schoolId, authToken) }
            .onSuccess { saved ->
                profile.value = saved ?: FullSchoolProfile()
                // With no saved profile, or one without a name, there is nothing to show, so edit
                // mode is forced even when not mandatory.
                if (saved == null || saved.schoolName.isBlank()) isEditMode.value = true
            }
            .onFailure { showSwingMessage("Couldn't load the profile: ${it.message}", "School Profile", JOptionPane.ERROR_MESSAGE) }
        // Reset after every load, success or failure, so a logo removal made before Cancel no
        // longer counts at the next save.
        imageRemoved.value = false
        isLoading.value = false
    }
    // Runs again whenever the Drive id changes: after a load, an upload or Remove logo.
    LaunchedEffect(profile.value.profilePicDriveId) { logo.value = loadDriveBitmap(profile.value.profilePicDriveId) }

    ScreenFrame(if (mandatory) "School Profile (required)" else "School Profile", onBack) {
        if (mandatory) {
            Text("Please complete your school profile to continue.", color = MaterialTheme.colors.error)
            Spacer(Modifier.height(8.dp))
        }
        Column(Modifier.verticalScroll(rememberScrollState()).widthIn(max = 640.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                    val bitmap = logo.value
                    if (bitmap != null) {
                        Image(bitmap, contentDescription = "School logo", contentScale = ContentScale.Crop,
                            modifier = Modifier.size(96.dp).clip(CircleShape))
                    } else {
                        Icon(Icons.Default.School, contentDescription = null, modifier = Modifier.size(72.dp),
                            tint = MaterialTheme.colors.primary)
                    }
                    if (isUploading.value) CircularProgressIndicator()
                }
                if (isEditMode.value) {
                    Spacer(Modifier.width(16.dp))
                    OutlinedButton(enabled = !isUploading.value && !isLoading.value, onClick = {
                        scope.launch {
                            // The file dialog runs on the IO dispatcher. Closing it without a file
                            // returns here, before the upload spinner is turned on.
                            val file = withContext(Dispatchers.IO) { openImagePicker("Select School Logo") } ?: return@launch
                            isUploading.value = true
                            // On success the new id replaces the old one and the removal flag is
                            // cleared, so the save keeps the new logo rather than deleting it. The
                            // other two results only show a message and leave the profile
                            // unchanged.
                            when (val result = DesktopGoogleDriveService.uploadSchoolProfileImage(file, userEmail)) {
                                is DesktopGoogleDriveService.DriveUploadResult.Success -> {
                                    profile.value = profile.value.copy(profilePicDriveId = result.fileId)
                                    imageRemoved.value = false
                                }
                                DesktopGoogleDriveService.DriveUploadResult.PermissionRequired -> showSwingMessage(
                                    "Google Drive access is off. Turn it on in Settings, then choose the logo again.",
                                    "School Profile", JOptionPane.WARNING_MESSAGE
                                )
                                is DesktopGoogleDriveService.DriveUploadResult.Failed -> showSwingMessage(
                                    "Logo upload failed: ${result.message}", "School Profile", JOptionPane.ERROR_MESSAGE
                                )
                            }
                            isUploading.value = false
                        }
                    }) { Text("Choose logo") }
                    // Remove logo appears only while the profile holds a Drive id.
                    if (!profile.value.profilePicDriveId.isNullOrBlank()) {
                        Spacer(Modifier.width(8.dp))
                        // Setting the id to null alone would just leave the field out of
                        // buildSchoolProfilePatchPayload's body. The imageRemoved flag is what
                        // makes it send profilePicDriveId as JSON null.
                        OutlinedButton(enabled = !isUploading.value, onClick = {
                            profile.value = profile.value.copy(profilePicDriveId = null)
                            imageRemoved.value = true
                        }) { Text("Remove logo") }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Each row's index feeds withField, so typing in row 5 changes pinCode.
            profileFields.forEachIndexed { index, (label, value) ->
                if (isEditMode.value) {
                    OutlinedTextField(
                        value = value(profile.value),
                        onValueChange = { profile.value = profile.value.withField(index, it) },
                        label = { Text(label) },
                        singleLine = index != 4,
                        enabled = !isLoading.value,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    )
                } else {
                    Row(Modifier.padding(vertical = 6.dp)) {
                        Text(label, style = MaterialTheme.typography.body2, modifier = Modifier.width(200.dp))
                        Text(value(profile.value).ifBlank { "—" }, style = MaterialTheme.typography.body1)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (isEditMode.value) {
                    // Disabled while loading or uploading, so a save can't start with the logo id
                    // still pending.
                    Button(enabled = !isLoading.value && !isUploading.value, onClick = {
                        scope.launch {
                            // Passes the state holders themselves, not their values, so
                            // saveSchoolProfile can change the profile, the spinner, the removal
                            // flag and the edit mode.
                            saveSchoolProfile(authToken, schoolId, mandatory, onMandatoryComplete, profile, isLoading, imageRemoved, isEditMode)
                        }
                    }) { Text("Save") }
                    // Cancel is hidden while the profile is mandatory or has no name, since the
                    // view mode would then have nothing to fall back to.
                    if (!mandatory && profile.value.schoolName.isNotBlank()) {
                        OutlinedButton(enabled = !isLoading.value, onClick = {
                            isEditMode.value = false
                            reload.value++
                        }) { Text("Cancel") }
                    }
                } else {
                    Button(enabled = !isLoading.value, onClick = { isEditMode.value = true }) { Text("Edit") }
                }
                // The same spinner covers both the initial load and a save, since both set
                // isLoading.
                if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
            }
        }
    }
}
