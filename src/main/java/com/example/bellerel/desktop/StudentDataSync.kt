package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

object StudentDataSync {
    @Volatile private var versionCacheSchoolId: String = ""
    @Volatile private var versionCacheValue: Long = 0L
    @Volatile private var versionCacheAt: Long = 0L

    // Updates the local version cache and publishes the new timestamp; network failures are ignored.
    suspend fun touchStudentDataVersion(
        schoolId: String,
        authToken: String,
        now: Long = System.currentTimeMillis(),
    ) {
        // Set before the request, so the cache keeps the new value even if the PUT fails.
        versionCacheSchoolId = schoolId
        versionCacheValue = now
        // Time of caching, which differs from now when a caller passes its own.
        versionCacheAt = System.currentTimeMillis()
        runCatching {
            httpClient.request("$FIREBASE_BASE_URL/$schoolId/last_data_update.json?auth=$authToken") {
                method = HttpMethod.Put
                contentType(ContentType.Application.Json)
                setBody(now)
            }
        }
    }

    suspend fun fullSync(
        schoolId: String,
        className: String,
        sectionName: String,
        authToken: String,
    ) {
        val response = httpClient.get(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json?auth=$authToken"
        )
        // A null body becomes an empty object, so the replace still runs.
        val json = response.body<JsonObject?>() ?: JsonObject(emptyMap())
        replaceClassSectionCache(schoolId, className, sectionName, json)
        // Recorded only after the fetch and replace return without throwing.
        setLastSync(cacheKey(schoolId, className, sectionName), System.currentTimeMillis())
    }
}
