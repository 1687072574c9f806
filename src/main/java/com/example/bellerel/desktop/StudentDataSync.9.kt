package com.example.bellerel.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.objectbox.query.QueryBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 0)
object StudentDataSync {

    private const val VERSION_CACHE_MS = 20_000L

    @Volatile private var versionCacheSchoolId: String = ""
    @Volatile private var versionCacheValue: Long = 0L
    @Volatile private var versionCacheAt: Long = 0L

    private const val EXCEL_FIREBASE_CHUNK = 40

    /**
     * Work runs on Dispatchers.IO so blocking store and network reads stay off the caller's
     * thread.
     */
    suspend fun listClassSectionsShallow(schoolId: String, authToken: String): List<ClassSectionKey> =
        withContext(Dispatchers.IO) { loadClassSectionsShallow(schoolId, authToken) }

    suspend fun loadAllStudentsPreferLocal(schoolId: String, authToken: String): List<Student> =
        withContext(Dispatchers.IO) { loadAllStudentsFromPreferredSource(schoolId, authToken) }

    suspend fun countStudentsPreferLocal(schoolId: String, authToken: String): Int =
        withContext(Dispatchers.IO) { countStudentsFromPreferredSource(schoolId, authToken) }

    suspend fun identityKeysPreferLocal(schoolId: String, authToken: String): Set<String> =
        withContext(Dispatchers.IO) { identityKeysFromPreferredSource(schoolId, authToken) }

    internal fun loadAllLocalStudents(schoolId: String): List<Student> {
        // A store that is not ready and any failed query both give an empty list, the same result
        // as a school with no local students.
        if (!ObjectBox.isReady()) return emptyList()
        return try {
            // Rows whose srNo is "_placeholder" are dropped, so only real students come back and a
            // section holding only a placeholder reads as empty.
            ObjectBox.getStore().boxFor(StudentRecordEntity::class.java).query()
                .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().find().mapNotNull { r ->
                    if (r.srNo == "_placeholder") return@mapNotNull null
                    Student(
                        srNo = r.srNo, studentName = r.studentName, fatherName = r.fatherName,
                        motherName = r.motherName, dateOfBirth = r.dateOfBirth, mobileNo = r.mobileNo,
                        classes = r.classes, section = r.section, roolNo = r.rollNo,
                        addressPta = r.addressPta, profileImageId = r.profileImageId,
                        uid = r.uid, faceEmbeddingEncrypted = r.faceEmbeddingEncrypted
                    )
                }
        } catch (_: Throwable) { emptyList() }
    }

    /** SR keys only for one class-section (shallow Firebase read — no full payload download). */
    internal suspend fun listSectionSrKeys(
        schoolId: String, className: String, sectionName: String, authToken: String
    ): Set<String> {
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json"
        val data = try {
            httpClient.get(url) {
                parameter("auth", authToken)
                // With shallow=true the database returns only the child keys with true as each
                // value, so no student payloads are downloaded.
                parameter("shallow", "true")
                timeout { configureSrKeysTimeout(this) }
            }.body<JsonObject?>()
        } catch (_: Throwable) {
            // Network errors, timeouts and a null body all end as an empty set, the same as a
            // section with no students.
            null
        } ?: return emptySet()
        // The "_" prefix test already excludes "_placeholder".
        return data.keys.filter { k ->
            k.isNotBlank() && k != "_placeholder" && !k.startsWith("_")
        }.toSet()
    }

    suspend fun getStudents(
        schoolId: String, className: String, sectionName: String, authToken: String
    ): List<Student> =
        withContext(Dispatchers.IO) { loadStudentsForSection(schoolId, className, sectionName, authToken) }

}
