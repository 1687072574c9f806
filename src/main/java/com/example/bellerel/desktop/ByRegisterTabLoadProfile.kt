package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonObject

/**
 * Any failure, in resolving the node id, the request or parsing, yields null instead of throwing.
 */
internal suspend fun loadSchoolProfile(authToken: String, schoolId: String): JsonObject? =
    try {
        val nodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        val url = "$FIREBASE_BASE_URL/$nodeId/school_profile.json?auth=$authToken"
        httpClient.get(url).body<JsonObject?>()
    } catch (_: Throwable) {
        null
    }
