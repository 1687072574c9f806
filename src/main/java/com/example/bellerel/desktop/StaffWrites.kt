package com.example.bellerel.desktop

import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Adds (blank id: a new id) or updates a member under `staffs/{id}` with the school's id, the
 * fields the staff sign-in and the staff lists query. A PATCH, so fields written elsewhere (face
 * data, uid) stay. Returns the saved member, or null when the write failed.
 */
suspend fun saveStaffMember(schoolId: String, authToken: String, staff: DesktopStaff): DesktopStaff? {
    if (schoolId.isBlank()) return null
    val prepared = staff.copy(
        id = staff.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
        email = staff.email?.trim()
    )
    val body = jsonConfig.encodeToJsonElement(DesktopStaff.serializer(), prepared).jsonObject.toMutableMap()
    body["schoolId"] = JsonPrimitive(schoolId)
    return try {
        httpClient.patch("$FIREBASE_BASE_URL/staffs/${prepared.id}.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(body))
        }
        prepared
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/** Removes `staffs/{id}`; a blank id is refused so the whole node is never deleted. */
suspend fun deleteStaffMember(authToken: String, staffId: String): Boolean {
    if (staffId.isBlank()) return false
    return try {
        httpClient.delete("$FIREBASE_BASE_URL/staffs/$staffId.json?auth=$authToken")
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/** Replaces `staffs/{id}/permissions`. */
suspend fun saveStaffPermissions(authToken: String, staffId: String, permissions: StaffPermissions): Boolean {
    if (staffId.isBlank()) return false
    return try {
        httpClient.put("$FIREBASE_BASE_URL/staffs/$staffId/permissions.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(permissions)
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
