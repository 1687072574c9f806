package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.objectbox.Box
import io.objectbox.query.QueryBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

// This file shows part 7 of 10 of the object StudentDataSync. This part holds the
// incremental sync with the remote store and the rebuilding of a class section's
// local cache and the merge body for Excel imports. Members declared in other parts
// that this part uses:
//   private fun upsertLocalStudent(schoolId: String, student: Student, updatedAt: Long)
//   private fun removeLocalStudent(schoolId: String, className: String, sectionName: String, srNo: String)
//   fun cacheKey(schoolId: String, className: String, sectionName: String): String
//   private fun setLastSync(key: String, value: Long)
//   private val JsonPrimitive.longOrNull: Long?
//   putString(payload: MutableMap<String, JsonElement>, key: String, value: String?)
object StudentDataSync {

    suspend fun incrementalSync(
        schoolId: String,
        className: String,
        sectionName: String,
        authToken: String,
        lastSync: Long,
        serverUpdatedAt: Long
    ) {
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json?auth=$authToken"
        // A null body means nothing changed, so it becomes an empty object and no rows are
        // touched.
        val response: JsonObject = httpClient.get(url) {
            parameter("orderBy", "\"updatedAt\"")
            // startAt is inclusive, so the +1 skips records stamped exactly at lastSync, which the
            // previous sync already applied. The quotes around updatedAt are part of the orderBy
            // value.
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        for ((_, value) in response) {
            val payload = value as? JsonObject ?: continue
            // Entries that are not objects or fail to decode are skipped without stopping the rest
            // of the sync.
            val decoded = runCatching {
                jsonConfig.decodeFromJsonElement(Student.serializer(), payload)
            }.getOrNull()
            if (decoded == null) continue
            // Without a numeric updatedAt, the local clock stands in as the record's timestamp.
            val updatedAt = payload["updatedAt"]?.jsonPrimitive?.longOrNull
                ?: System.currentTimeMillis()
            upsertLocalStudent(schoolId, decoded, updatedAt)
        }

        val deletedUrl =
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/$className/$sectionName.json?auth=$authToken"
        val deletedNodes: JsonObject = httpClient.get(deletedUrl) {
            // Deleted entries are keyed by srNo and ordered by their own value, so only deletions
            // newer than lastSync come back.
            parameter("orderBy", "\"\$value\"")
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        for ((srNo, _) in deletedNodes) {
            removeLocalStudent(schoolId, className, sectionName, srNo)
        }

        // The stored sync mark never moves backward. For example, lastSync 1000, serverUpdatedAt
        // 1500 and a local clock of 1200 give 1500.
        val nowSync = maxOf(System.currentTimeMillis(), maxOf(serverUpdatedAt, lastSync))
        setLastSync(cacheKey(schoolId, className, sectionName), nowSync)
    }

    private fun replaceClassSectionCache(
        schoolId: String,
        className: String,
        sectionName: String,
        payload: JsonObject
    ) {
        val box: Box<StudentRecordEntity> = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        // Matching is case-sensitive, so sections "A" and "a" are cached separately.
        val existing = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, className, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, sectionName, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        // Every row of the section is removed first, so an empty or fully undecodable payload
        // leaves the section empty.
        if (existing.isNotEmpty()) box.remove(existing)

        val entities = payload.mapNotNull { (_, node) ->
            val studentObj = node as? JsonObject ?: return@mapNotNull null
            val student = runCatching {
                jsonConfig.decodeFromJsonElement(Student.serializer(), studentObj)
            }.getOrNull() ?: return@mapNotNull null
            // Rows are keyed by srNo, so a student without one cannot be cached and is dropped.
            val srNo = student.srNo ?: return@mapNotNull null
            val uid = student.uid ?: schoolId
            val updatedAt = studentObj["updatedAt"]?.jsonPrimitive?.longOrNull
                ?: System.currentTimeMillis()
            StudentRecordEntity(
                classes = className,
                section = sectionName,
                srNo = srNo,
                studentName = student.studentName,
                fatherName = student.fatherName,
                motherName = student.motherName,
                dateOfBirth = student.dateOfBirth,
                mobileNo = student.mobileNo,
                rollNo = student.rollNo,
                bloodGroup = student.bloodGroup,
                addressPta = student.addressPta,
                profileImageId = student.profileImageId,
                uid = uid,
                faceEmbeddingText = student.faceEmbeddingEncrypted,
                updatedAt = updatedAt,
                schoolId = schoolId
            )
        }
        if (entities.isNotEmpty()) box.put(entities)
    }

    private fun excelMergeBody(student: Student, schoolId: String, now: Long): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
            .apply {
                putString(this, "addressPta", student.addressPta)
                putString(this, "classes", student.classes)
                putString(this, "dateOfBirth", student.dateOfBirth)
                putString(this, "fatherName", student.fatherName)
                putString(this, "mobileNo", student.mobileNo)
                putString(this, "motherName", student.motherName)
                putString(this, "section", student.section)
                putString(this, "srNo", student.srNo)
                putString(this, "rollNo", student.rollNo)
                putString(this, "bloodGroup", student.bloodGroup)
                putString(this, "studentName", student.studentName)
                // uid and updatedAt are written unconditionally, with uid falling back to
                // schoolId.
                this["uid"] = JsonPrimitive(student.uid ?: schoolId)
                this["updatedAt"] = JsonPrimitive(now)
            }
        return JsonObject(map)
    }
}
