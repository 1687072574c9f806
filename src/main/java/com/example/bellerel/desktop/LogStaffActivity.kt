package com.example.bellerel.desktop

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** How long a staff activity record is kept: 30 days. */
private const val STAFF_ACTIVITY_KEEP_MS = 30L * 24 * 60 * 60 * 1000

/**
 * Adds a record shaped like DesktopStaffActivityLog under `{schoolId}/staff_activity_logs`, the
 * signed-in staff's email taken from the saved session. A failure only prints: the action it
 * records has already happened.
 */
suspend fun logStaffActivity(schoolId: String, authToken: String, heading: String, source: String, detail: String) {
    if (schoolId.isBlank()) return
    val now = System.currentTimeMillis()
    runCatching {
        httpClient.post("$FIREBASE_BASE_URL/$schoolId/staff_activity_logs.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("heading", heading)
                loadSettings()?.email?.takeIf { it.isNotBlank() }?.let { put("staffEmail", it) }
                putJsonObject("data") {
                    put("source", source)
                    put("detail", detail)
                }
                put("timestamp", now)
                put("expiryTimestamp", now + STAFF_ACTIVITY_KEEP_MS)
            })
        }
    }.onFailure { it.printStackTrace() }
}
