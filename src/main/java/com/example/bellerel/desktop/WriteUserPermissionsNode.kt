package com.example.bellerel.desktop

import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Records under users/{uid} which school the signed-in account works for, in which role, and a
 * staff member's permissions (null for an admin). Throws when the write fails.
 */
internal suspend fun writeUserPermissionsNode(
    uid: String,
    schoolId: String,
    role: UserRole,
    permissions: StaffPermissions?,
    authToken: String
) {
    httpClient.put("$FIREBASE_BASE_URL/users/$uid.json") {
        parameter("auth", authToken)
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
            put("role", role.name)
            put("schoolId", schoolId)
            put("permissions", permissions?.let { jsonConfig.encodeToJsonElement(StaffPermissions.serializer(), it) } ?: JsonNull)
        })
    }
}
