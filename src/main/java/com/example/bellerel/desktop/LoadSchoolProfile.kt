package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement

class LoadSchoolProfile(
    private val authToken: String,
    private val schoolId: String
) {
    private suspend fun fetchSchoolProfile(urlString: String): JsonElement? {
        return httpClient.get {
            url(urlString)
        }.body<JsonElement?>()
    }

    /**
     * Returns null if the node lookup throws or if neither location yields a profile that
     * parseProfile accepts. Errors never reach the caller.
     */
    suspend fun load(): Pair<String, String>? = coroutineScope {
        runCatching {
            val schoolNodeId = resolveSchoolProfileNodeId(authToken, schoolId)
            // A failure here is swallowed so that the allschool fallback still runs.
            val profileFromOwnerNode = runCatching {
                fetchSchoolProfile("$FIREBASE_BASE_URL/$schoolNodeId/school_profile.json?auth=$authToken&timeout=7s")
            }.getOrNull()
            // Fall back to the allschool node when the resolved node has no usable profile.
            parseProfile(profileFromOwnerNode) ?: run {
                val profile = runCatching {
                    // Uses the raw schoolId rather than the resolved node id. saveSchoolProfile
                    // writes the profile's fields flat under allschool/{schoolId}.
                    fetchSchoolProfile("$FIREBASE_BASE_URL/allschool/$schoolId.json?auth=$authToken&timeout=7s")
                }.getOrNull()
                parseProfile(profile)
            }
        }.getOrNull()
    }
}
