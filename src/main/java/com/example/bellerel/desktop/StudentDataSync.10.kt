package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object StudentDataSync {

    suspend fun upsertStudentRemote(
        schoolId: String,
        authToken: String,
        student: Student,
        touchVersion: Boolean,
        mergeExisting: Boolean
    ): Boolean {
        val className = student.classes?.trim().orEmpty()
        val sectionName = student.section?.trim().orEmpty()
        val srNo = student.srNo?.trim().orEmpty()
        // Class, section and srNo form the remote path, so a blank value means nothing is written.
        if (className.isEmpty() || sectionName.isEmpty() || srNo.isEmpty()) {
            return false
        }

        // One timestamp is shared by updatedAt, the local cache, the last-sync time and the
        // version bump.
        val now = System.currentTimeMillis()
        val body = if (mergeExisting) {
            excelMergeBody(student, schoolId, now)
        } else {
            val obj = jsonConfig.encodeToJsonElement(Student.serializer(), student).jsonObject.toMutableMap()
            obj["updatedAt"] = JsonPrimitive(now)
            // A student without a uid is stored under the school id.
            obj["uid"] = JsonPrimitive(student.uid ?: schoolId)
            JsonObject(obj)
        }

        return try {
            val studentUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName/$srNo.json?auth=$authToken"
            // Merge sends PATCH so remote fields absent from the body are kept; otherwise PUT
            // replaces the whole student record.
            val response = if (mergeExisting) {
                httpClient.patch(studentUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            } else {
                httpClient.put(studentUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
            // On a non-success status, the local cache, last-sync time and parent index are left
            // unchanged.
            if (!response.status.isSuccess()) {
                return false
            }
            // Clear any deleted marker for this student; a failure here is ignored.
            val deletedUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/$className/$sectionName/$srNo.json?auth=$authToken"
            runCatching { httpClient.delete(deletedUrl) }
            upsertLocalStudent(schoolId, student, now)
            setLastSync(cacheKey(schoolId, className, sectionName), now)
            syncParentPhoneIndexForStudent(schoolId, authToken, student)
            DesktopParentViewHelper.writeParentViewSummary(schoolId, authToken, student)
            if (touchVersion) {
                touchStudentDataVersion(schoolId, authToken, now)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
