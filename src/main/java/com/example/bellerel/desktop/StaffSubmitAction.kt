/*
 * Submits today's staff register to a per-school, per-date attendance node over a REST JSON API.
 * It first reads the node, then builds one patch that nulls earlier "Staff Register" entries, adds
 * an absent record for each staff member flagged false in attMap, and sets a submitted marker.
 * isSaving is raised while this runs, and any exception shows a failure snackbar in place of the
 * success one. After the patch, non-admin users also get an activity log entry.
 */
package com.example.bellerel.desktop

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class StaffSubmitAction(
    private val schoolId: String,
    private val authToken: String,
    private val userRole: UserRole,
    private val snackbarHostState: SnackbarHostState,
    private val isSaving: MutableState<Boolean>,
    private val staffList: MutableState<List<DesktopStaff>>,
    private val attMap: MutableState<Map<String, Boolean>>
) {
    suspend fun submit() {
        isSaving.value = true
        try {
            // The key comes from the local clock and default locale, so every submit on the same
            // day targets the same node.
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            val baseUrl = "$FIREBASE_BASE_URL/$schoolId/staff_attendance/$date"

            // A failed read fails the submit: without it, earlier absent entries could not be
            // cleared.
            val existing: JsonObject? = httpClient.get("$baseUrl.json?auth=$authToken").body<JsonObject?>()

            val attendanceData = buildMap<String, JsonElement> {
                // Remove earlier Staff Register entries; other entries are not part of the patch
                existing?.forEach { (key, value) ->
                    val method = (value as? JsonObject)?.get("m")?.jsonPrimitive?.contentOrNull
                    // A null in a PATCH deletes that child; if the same id is still absent, the
                    // put below overwrites the null.
                    if (method == "Staff Register") {
                        put(key, JsonNull)
                    }
                }
                staffList.value.forEach { staff ->
                    val id = staff.id ?: return@forEach
                    // Only an explicit false writes a record; ids that are true or missing from
                    // the map are left out.
                    if (attMap.value[id] == false) {
                        put(id, buildJsonObject {
                            put("n", staff.name ?: "")
                            put("s", "Absent")
                            put("m", "Staff Register")
                            put("t", System.currentTimeMillis())
                        })
                    }
                }
                // The marker is written on every submit, even when nobody is absent.
                put("_isSubmitted", JsonPrimitive(true))
            }

            // PATCH changes only the keys in the body, so children that are not listed keep their
            // values.
            httpClient.patch("$baseUrl.json?auth=$authToken") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(attendanceData))
            }

            if (userRole != UserRole.Admin) {
                logStaffActivity(schoolId, authToken, "Staff Register Attendance Submitted", "Desktop", "Manual tab")
            }
            snackbarHostState.showSnackbar("Staff attendance submitted.")
        } catch (e: Exception) {
            e.printStackTrace()
            snackbarHostState.showSnackbar("Failed to submit staff attendance.")
        }
        // Reached after success and after a handled failure, so the saving flag is cleared in both
        // cases.
        isSaving.value = false
    }
}
