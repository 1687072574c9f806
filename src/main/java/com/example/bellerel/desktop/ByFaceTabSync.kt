/*
 * Loads the webcam list and picks the default camera, then shows the locally stored roster before
 * any network work. It compares the server's last update time with a per-school sync stamp kept in
 * ObjectBox, and refreshes the roster only when the local roster is empty or the server is newer.
 * After that it reads the school profile for the voice flag and today's attendance node, whose
 * marked student keys go into `attended`. Compose state is written step by step, and any failure
 * other than cancellation ends up in `error`.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.Student
import com.github.sarxos.webcam.Webcam
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.objectbox.query.QueryBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Performs all initial data synchronization for the ByFaceTab.
 */
suspend fun syncByFace(
    schoolId: String,
    authToken: String,
    availableWebcams: MutableState<List<Webcam>>,
    selectedWebcam: MutableState<Webcam?>,
    students: MutableState<List<Student>>,
    isDataSyncing: MutableState<Boolean>,
    isVoiceEnabled: MutableState<Boolean>,
    attended: SnapshotStateList<String>,
    error: MutableState<String?>
) {
    try {
        availableWebcams.value = Webcam.getWebcams()
        selectedWebcam.value = Webcam.getDefault()

        // Show the locally stored roster right away, before any network sync.
        val localStudents = FaceRosterSync.loadLocal(schoolId)
        if (localStudents.isNotEmpty()) withContext(Dispatchers.Main) { students.value = localStudents }

        val syncBox = ObjectBox.store.boxFor(SyncMetadata::class.java)
        isDataSyncing.value = true

        // Each school gets its own key, so each school has its own sync stamp.
        val syncKey = "students_last_sync_$schoolId"
        val metadata = syncBox.query()
            .equal(SyncMetadata_.key, syncKey, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build().findFirst()
        // With no saved metadata the stamp is 0, so any positive server time counts as newer.
        val lastLocalSync = metadata?.lastSyncTime ?: 0L

        val serverUpdateUrl = "$FIREBASE_BASE_URL/$schoolId/last_data_update.json?auth=$authToken"
        val serverUpdateTime = try {
            // A failed or null read becomes 0, and 0 is never greater than a stamp of 0 or more.
            httpClient.get(serverUpdateUrl).body<Long?>() ?: 0L
        } catch (e: Exception) { 0L }

        // Example: with a stored stamp of 1000, a server time of 1500 triggers a refresh, while
        // 900 keeps the local roster unless it is empty.
        if (localStudents.isEmpty() || serverUpdateTime > lastLocalSync) {
            val synced = FaceRosterSync.refreshClassWise(schoolId, authToken) { roster ->
                students.value = roster
            }
            // A sync that failed is not stamped, so the next opening tries again.
            if (synced) {
                // Reusing the found entity makes `put` update the existing row instead of adding a
                // second row with the same key.
                val newMetadata = metadata ?: SyncMetadata(key = syncKey)
                // The stamp uses the local clock, and later runs compare it with the server's
                // value.
                newMetadata.lastSyncTime = System.currentTimeMillis()
                syncBox.put(newMetadata)
            }
        }
        isDataSyncing.value = false

        // Voice toggle defaults to true when the school profile has no explicit value.
        val profileNodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        val profileUrl = "$FIREBASE_BASE_URL/$profileNodeId/school_profile.json?auth=$authToken"
        val profile = try { httpClient.get(profileUrl).body<JsonObject?>() } catch (e: Exception) { null }
        isVoiceEnabled.value = profile?.get("attendance_voice_enabled")?.jsonPrimitive?.booleanOrNull ?: true

        val dt = SimpleDateFormat("dd-MM-yyyy").format(Date())
        val yr = SimpleDateFormat("yyyy").format(Date())
        val mt = SimpleDateFormat("MM").format(Date())
        // The path segments year, month and day-month-year come from the current date in the
        // default time zone.
        val attUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/attendance/$yr/$mt/$dt.json?auth=$authToken"
        val existingAtt = try { httpClient.get(attUrl).body<JsonObject?>() } catch (e: Exception) { null }
        // Keys found are added to `attended` without clearing it first.
        findMarked(attended, existingAtt)

    } catch (e: Exception) {
        isDataSyncing.value = false
        // `isDataSyncing` is reset in every case, but cancelling the coroutine shows no error
        // message.
        if (e !is CancellationException)
            error.value = "Database Error: ${e.message}"
    }
}

// Collects the keys of every nested object that carries an "s" entry.
private fun findMarked(attended: SnapshotStateList<String>, node: JsonElement?) {
    // A marked object is not searched further, arrays are walked entry by entry, and primitives
    // are ignored.
    when (node) {
        is JsonObject -> node.forEach { (k, v) ->
            if (v is JsonObject && v.containsKey("s")) attended.add(k)
            else findMarked(attended, v)
        }
        is JsonArray -> node.forEach { findMarked(attended, it) }
        else -> {}
    }
}
