/*
 * Checks the school profile form held in Compose state, then sends one cleaned PATCH payload to
 * the school's profile node and then to its allschool entry. The session sync, name cache and exit
 * from edit mode happen only after both writes succeed. A failed check shows a warning before the
 * loading flag is set.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import javax.swing.JOptionPane

suspend fun saveSchoolProfile(
    authToken: String,
    schoolId: String,
    mandatorySetup: Boolean,
    onMandatoryComplete: () -> Unit,
    profile: MutableState<FullSchoolProfile>,
    isLoading: MutableState<Boolean>,
    imageRemoved: MutableState<Boolean>,
    isEditMode: MutableState<Boolean>
) {
    val schoolName = profile.value.schoolName.trim()
    if (schoolName.isEmpty()) {
        showSwingMessage("School name zaroori hai.", "School Profile", JOptionPane.WARNING_MESSAGE)
        return
    }
    val pin = profile.value.pinCode.trim()
    // The trimmed PIN must be 4 to 12 ASCII digits, so " 12345 " passes as "12345".
    if (!pin.matches(Regex("[0-9]{4,12}"))) {
        showSwingMessage("PIN 4\u201312 digits hona chahiye.", "School Profile", JOptionPane.WARNING_MESSAGE)
        return
    }
    // Non-digits are stripped only for counting, so "+91 98765-43210" counts 12 digits and passes,
    // while the saved number keeps its formatting and is only trimmed.
    val adminMobileDigits = profile.value.adminMobileNo.replace(Regex("[^0-9]"), "")
    if (adminMobileDigits.length !in 8..15) {
        showSwingMessage("Admin mobile 8\u201315 digits hona chahiye.", "School Profile", JOptionPane.WARNING_MESSAGE)
        return
    }
    val countryIso = profile.value.countryIso2.trim().uppercase()
    // Only letters remain after uppercasing, so " in-" becomes "IN", and "IND" passes but is cut
    // to "IN" when saved.
    val safeCountry = countryIso.filter { it.isLetter() }
    if (safeCountry.length < 2) {
        showSwingMessage("Country ke liye 2-letter ISO code (jaise IN) zaroori hai.", "School Profile", JOptionPane.WARNING_MESSAGE)
        return
    }
    isLoading.value = true
    try {
        val profileNodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        val entered = profile.value
        val clean = entered.copy(
            schoolName = schoolName,
            pinCode = pin,
            adminMobileNo = entered.adminMobileNo.trim(),
            countryIso2 = safeCountry.take(2)
        )
        val payload = buildSchoolProfilePatchPayload(clean, profileNodeId, imageRemoved.value)
        httpClient.patch("$FIREBASE_BASE_URL/$profileNodeId/school_profile.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        httpClient.patch("$FIREBASE_BASE_URL/allschool/$schoolId.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // A failed session sync is ignored so the profile save still completes
        runCatching { syncAcademicSessionFromSchoolProfile(schoolId, authToken) }
        saveCachedSchoolName(schoolId, schoolName)
        // This is reset only after a successful save, so a failed save still sends the image
        // removal on the next try.
        imageRemoved.value = false
        isEditMode.value = false
        if (mandatorySetup) onMandatoryComplete() else showSwingMessage("Profile save ho gaya.", "School Profile", JOptionPane.INFORMATION_MESSAGE)
    } catch (e: Exception) {
        e.printStackTrace()
        showSwingMessage("Save failed: ${e.message}", "School Profile", JOptionPane.ERROR_MESSAGE)
    }
    // This also runs after a caught failure, so the loading flag clears either way.
    isLoading.value = false
}
