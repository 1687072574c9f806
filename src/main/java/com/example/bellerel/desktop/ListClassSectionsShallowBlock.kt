package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonObject

/**
 * Lightweight discovery of every (class, section) bucket under the school's
 * `school_student` node. Uses Firebase's `?shallow=true` parameter twice
 * (top-level class keys, then section keys for each class) so only the key
 * names are downloaded, never the student records.
 *
 * Keys that are blank or start with `_` are skipped.
 *
 * Failure mode: any failure on the `school_student.json` request itself
 * yields an empty list. A failing request for a single class skips that
 * class and keeps discovery going for the rest of the school.
 */
internal suspend fun listClassSectionsShallowBlock(
    schoolId: String,
    authToken: String,
): List<StudentDataSync.ClassSectionKey> {
    // Both values are needed for any request, so this returns before touching the network.
    if (schoolId.isBlank() || authToken.isBlank()) return emptyList()
    val schoolPath = "${schoolSessionBasePath(schoolId)}/school_student"
    val rootUrl = "$FIREBASE_BASE_URL/$schoolPath"

    val classes: JsonObject? = try {
        val resp = com.example.bellerel.desktop.httpClient.get(rootUrl + ".json") {
            parameter("auth", authToken)
            parameter("shallow", "true")
            timeout {
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 8_000
                socketTimeoutMillis = 15_000
            }
        }
        // A missing node decodes to null. That is handled the same as a failed request.
        resp.body<JsonObject?>()
    } catch (e: Throwable) {
        null
    }
    if (classes == null) return emptyList()

    val out = ArrayList<StudentDataSync.ClassSectionKey>()
    // With shallow=true each value is only a placeholder, so only the keys are read.
    for (className in classes.keys) {
        if (className.isBlank() || className.startsWith("_")) continue
        val classUrl = "$rootUrl/$className"
        val sections: JsonObject? = try {
            val resp = com.example.bellerel.desktop.httpClient.get(classUrl + ".json") {
                parameter("auth", authToken)
                parameter("shallow", "true")
                timeout {
                    requestTimeoutMillis = 15_000
                    connectTimeoutMillis = 8_000
                    socketTimeoutMillis = 15_000
                }
            }
            resp.body<JsonObject?>()
        } catch (e: Throwable) {
            null
        }
        if (sections == null) continue
        for (sectionName in sections.keys) {
            if (sectionName.isBlank() || sectionName.startsWith("_")) continue
            out.add(StudentDataSync.ClassSectionKey(className, sectionName))
        }
    }
    return out
}
