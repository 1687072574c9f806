/*
 * Looks up staff records under staffs.json in a Firebase Realtime Database through its REST API.
 * Public lookups reject blank input, then send filtered queries through fetchByChild, and the
 * email lookup widens step by step until fetchAll returns the whole list. Request failures come
 * back as null rather than as exceptions.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonObject

object StaffRemote {

    suspend fun fetchBySchoolId(schoolId: String, authToken: String): JsonObject? {
        // A blank id or token returns null without sending any request.
        if (schoolId.isBlank() || authToken.isBlank()) return null
        return fetchByChild("schoolId", schoolId, authToken)
    }

    suspend fun fetchByEmail(email: String, authToken: String): JsonObject? {
        val trimmed = email.trim()
        if (trimmed.isBlank() || authToken.isBlank()) return null
        // Try the exact address, then its lowercase form, then fall back to the whole staff list
        // A query that matches nothing answers {}, which is no hit either.
        fetchByChild("email", trimmed, authToken)?.takeIf { it.isNotEmpty() && "error" !in it }?.let { return it }
        val lowered = trimmed.lowercase()
        fetchByChild("email", lowered, authToken)?.takeIf { it.isNotEmpty() && "error" !in it }?.let { return it }
        // This is the whole staff list, not filtered by email, so the caller must find the
        // matching record.
        return fetchAll(authToken)
    }

    private suspend fun fetchAll(authToken: String): JsonObject? {
        // Any thrown timeout, connection or decode error becomes null.
        return runCatching {
            httpClient.get("$FIREBASE_BASE_URL/staffs.json") {
                parameter("auth", authToken)
                // Allows 8 seconds to connect, and 20 for the whole request and between socket
                // packets.
                timeout { requestTimeoutMillis = 20000; connectTimeoutMillis = 8000; socketTimeoutMillis = 20000 }
            }.body<JsonObject?>()
        }.getOrNull()
    }

    private suspend fun fetchByChild(child: String, value: String, authToken: String): JsonObject? {
        return runCatching {
            httpClient.get("$FIREBASE_BASE_URL/staffs.json") {
                parameter("auth", authToken)
                // Firebase REST queries expect JSON-quoted values
                parameter("orderBy", "\"$child\"")
                parameter("equalTo", "\"$value\"")
                timeout { requestTimeoutMillis = 20000; connectTimeoutMillis = 8000; socketTimeoutMillis = 20000 }
            }.body<JsonObject?>()
        }.getOrNull()
    }
}
