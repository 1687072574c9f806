/*
 * Loads startup state for the attendance screen into the given Compose states, in order: available
 * and default webcams, this school's staff that have a face embedding, then the voice announcement
 * flag. A failure partway leaves the states set before it unchanged and writes the message into
 * error.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.github.sarxos.webcam.Webcam
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun loadStaffInit(
    schoolId: String,
    authToken: String,
    availableWebcams: MutableState<List<Webcam>>,
    selectedWebcam: MutableState<Webcam?>,
    staffList: MutableState<List<Staff>>,
    isVoiceEnabled: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        availableWebcams.value = Webcam.getWebcams()
        selectedWebcam.value = Webcam.getDefault()

        // Load all staff and keep only those of this school that have a face embedding
        val resp = StaffRemote.fetchBySchoolId(schoolId, authToken)
        // A null response gives an empty list; entries from another school, or with no embedding
        // at all, are dropped.
        staffList.value = resp?.entries?.mapNotNull { (id, element) ->
            val obj = element.jsonObject
            if (obj["schoolId"]?.jsonPrimitive?.contentOrNull != schoolId) return@mapNotNull null
            // The map key overrides whatever id the decoded JSON carried.
            val staff = jsonConfig.decodeFromJsonElement(Staff.serializer(), element).copy(id = id)
            // Decrypt the encrypted embedding if present (longer than 50 chars), else fall back to plain field
            val encStr = obj["faceEmbeddingEncrypted"]?.jsonPrimitive?.contentOrNull
            // An encrypted string of 50 characters or fewer is ignored and the plain faceEmbedding
            // field is used instead.
            val embedding = if (encStr != null && encStr.length > 50) decryptFaceData(encStr)
                            else staff.faceEmbedding
            embedding?.let { staff.copy(faceEmbedding = it) }
        } ?: emptyList()

        // Load voice-enabled flag from school_profile.json
        val nodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        val profileUrl = "$FIREBASE_BASE_URL/$nodeId/school_profile.json?auth=$authToken"
        // A failed profile request is swallowed here, so it never reaches the outer error.
        val profileObj = try {
            httpClient.get(profileUrl).body<JsonObject?>()
        } catch (e: Exception) { null }
        // A missing or non-boolean flag enables voice.
        isVoiceEnabled.value = profileObj?.get("attendance_voice_enabled")?.jsonPrimitive?.booleanOrNull ?: true

    } catch (e: Exception) {
        // Cancellation leaves error untouched.
        if (e !is CancellationException) error.value = "Staff Init Error: ${e.message}"
    }
}
