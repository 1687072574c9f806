package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object StudentDataSync {
    // Patches a student's photo fields on the remote store, then updates the local copy and the sync marker.
    suspend fun patchStudentPhotoRemote(
        schoolId: String,
        authToken: String,
        student: Student,
        touchVersion: Boolean = true
    ): Boolean {
        val cls = student.classes?.trim().orEmpty()
        val sec = student.section?.trim().orEmpty()
        val sr = student.srNo?.trim().orEmpty()
        // These values form the remote path, so a blank one stops before any request.
        if (cls.isBlank() || sec.isBlank() || sr.isBlank()) return false
        // One timestamp feeds updatedAt, the local copy and the sync marker, so all three agree.
        val now = System.currentTimeMillis()
        val patch = buildJsonObject {
            put("profileImageId", JsonPrimitive(student.profileImageId ?: ""))
            put("updatedAt", JsonPrimitive(now))
            put("uid", JsonPrimitive(student.uid ?: schoolId))
            put("classes", JsonPrimitive(cls))
            put("section", JsonPrimitive(sec))
            put("srNo", JsonPrimitive(sr))
            // Left out when blank, so the PATCH keeps any embedding the remote node already holds.
            if (!student.faceEmbeddingEncrypted.isNullOrBlank()) {
                put("faceEmbeddingEncrypted", JsonPrimitive(student.faceEmbeddingEncrypted))
            }
        }
        return try {
            val url =
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$cls/$sec/$sr.json?auth=$authToken"
            val response: HttpResponse = httpClient.patch(url) {
                contentType(ContentType.Application.Json)
                setBody(patch)
            }
            if (!response.status.isSuccess()) return false
            // Local state changes only after the remote write succeeds.
            upsertLocalStudent(schoolId, student, now)
            setLastSync(cacheKey(schoolId, cls, sec), now)
            if (touchVersion) {
                touchStudentDataVersion(schoolId, authToken, now)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
