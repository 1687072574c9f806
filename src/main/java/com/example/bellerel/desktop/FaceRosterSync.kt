/*
 * Keeps a local ObjectBox copy of a school's face-enrolled students in step with a remote JSON
 * roster. refreshClassWise lists class/section pairs, fetches each section over HTTP and walks the
 * JSON tree into entities. It then replaces that section's stored rows and hands the whole school
 * roster to a callback through loadLocal. loadLocal only reads the local store and maps entities
 * back to shared Student values. Errors become empty lists, null or false rather than exceptions.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.objectbox.query.QueryBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object FaceRosterSync {

    /**
     * Returns an empty list when the store is not ready, the school id is blank, or the query
     * throws.
     */
    fun loadLocal(schoolId: String): List<Student> {
        if (!ObjectBox.isReady() || schoolId.isBlank()) return emptyList()
        return runCatching {
            ObjectBox.store.boxFor(StudentEntity::class.java)
                .query()
                .equal(StudentEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
                .map { e ->
                    Student(
                        srNo = e.srNo,
                        studentName = e.studentName,
                        classes = e.classes,
                        section = e.section,
                        faceEmbedding = e.faceEmbedding
                    )
                }
        }.getOrDefault(emptyList())
    }

    suspend fun refreshClassWise(
        schoolId: String,
        authToken: String,
        onRoster: (List<Student>) -> Unit
    ): Boolean {
        if (schoolId.isBlank() || authToken.isBlank() || !ObjectBox.isReady()) return false
        val pairs = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
        val box = ObjectBox.store.boxFor(StudentEntity::class.java)
        var failed = false

        for ((cls, sec) in pairs) {
            // A failed fetch marks the whole run as failed, but other sections still sync. The
            // stored rows for the failed section are left untouched.
            val el = fetchSection(schoolId, cls, sec, authToken) ?: run { failed = true; continue }
            val chunk = ArrayList<StudentEntity>()
            parseFaceStudents(el, cls, sec, schoolId, chunk)
            // Deleting and then putting replaces the section as a whole, so students gone from the
            // remote data also vanish locally. An empty chunk leaves the section empty.
            val existing = box.query()
                .equal(StudentEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(StudentEntity_.classes, cls, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(StudentEntity_.section, sec, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
            if (existing.isNotEmpty()) box.remove(existing)
            if (chunk.isNotEmpty()) box.put(chunk)
            // The callback gets the full school roster after each section, not just the section
            // that changed.
            onRoster(loadLocal(schoolId))
        }
        // Done only when the sections were listed and every one was fetched.
        return pairs.isNotEmpty() && !failed
    }

    private suspend fun fetchSection(
        schoolId: String,
        className: String,
        section: String,
        authToken: String
    ): JsonElement? {
        // Class and section go into the path as given, and the token is sent as the auth query
        // parameter.
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$section.json"
        // Any request or body-decoding error yields null, which the caller counts as a failed
        // section.
        return runCatching {
            httpClient.get {
                url(url)
                parameter("auth", authToken)
                timeout {
                    requestTimeoutMillis = 20_000
                    connectTimeoutMillis = 10_000
                    socketTimeoutMillis = 20_000
                }
            }.body<JsonElement?>()
        }.getOrNull()
    }

    private fun parseFaceStudents(
        el: JsonElement,
        className: String,
        section: String,
        schoolId: String,
        out: MutableList<StudentEntity>
    ) {
        when (el) {
            is JsonObject -> {
                // An object with studentName or srNo is treated as one student record. Any other
                // object is treated as a container, and its values are searched.
                if (el.containsKey("studentName") || el.containsKey("srNo")) {
                    val student = runCatching { jsonConfig.decodeFromJsonElement(Student.serializer(), el) }.getOrNull()
                    val enc = el["faceEmbeddingEncrypted"]?.jsonPrimitive?.contentOrNull
                        ?: el["faceEmbeddingEncr"]?.jsonPrimitive?.contentOrNull
                    // An encrypted string is decrypted only when it is longer than 50 characters.
                    // For example, a 40-character value falls back to the plain faceEmbedding.
                    val emb = if (!enc.isNullOrEmpty() && enc.length > 50) enc.decryptFaceData()
                    else student?.faceEmbedding
                    // Records are dropped when decoding fails or no embedding is found. Class and
                    // section come from the arguments, not from the JSON.
                    if (emb != null && student != null) {
                        out.add(
                            StudentEntity(
                                schoolId = schoolId,
                                srNo = student.srNo,
                                studentName = student.studentName,
                                classes = className,
                                section = section,
                                faceEmbedding = emb,
                                lastUpdated = System.currentTimeMillis()
                            )
                        )
                    }
                } else {
                    el.values.forEach { parseFaceStudents(it, className, section, schoolId, out) }
                }
            }
            is JsonArray -> el.forEach { parseFaceStudents(it, className, section, schoolId, out) }
            else -> Unit
        }
    }
}
