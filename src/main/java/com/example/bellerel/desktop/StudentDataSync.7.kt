package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.objectbox.query.QueryBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.toLongOrNull

object StudentDataSync {
    // Short-lived cache for last-update timestamp lookups.
    @Volatile private var versionCacheSchoolId: String = ""
    @Volatile private var versionCacheValue: Long = 0L
    @Volatile private var versionCacheAt: Long = 0L
    private val versionCacheTtlMs = 20_000L

    // Upsert a single student into the local ObjectBox store.
    private fun upsertLocalStudent(schoolId: String, student: Student, updatedAt: Long) {
        val cls = student.classes ?: return
        val section = student.section ?: return
        val srNo = student.srNo ?: return
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        // A record's identity is schoolId, class, section and srNo, all compared case-sensitively.
        val existing = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, cls, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, section, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.srNo, srNo, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .findFirst()
        val record = (existing ?: StudentRecordEntity(
            schoolId = schoolId,
            classes = cls,
            section = section,
            srNo = srNo
        )).apply {
            studentName = student.studentName; fatherName = student.fatherName; motherName = student.motherName
            dateOfBirth = student.dateOfBirth; mobileNo = student.mobileNo; rollNo = student.rollNo
            bloodGroup = student.bloodGroup; addressPta = student.addressPta
            // A blank incoming image id keeps the stored one, so a payload without it does not
            // erase a local value.
            if (!student.profileImageId.isNullOrBlank()) {
                profileImageId = student.profileImageId
            }
            // A missing uid falls back to the school id, so uid is never null after an upsert.
            uid = student.uid ?: schoolId
            if (!student.faceEmbeddingEncrypted.isNullOrBlank()) {
                faceEmbeddingEncrypted = student.faceEmbeddingEncrypted
            }
            this.updatedAt = updatedAt
        }
        box.put(record)
    }

    // Batch upsert: fetches all existing records in one query and puts all changes in one call.
    private fun upsertLocalStudentsBatch(schoolId: String, students: List<Student>, updatedAt: Long) {
        if (students.isEmpty()) return
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val existingList = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        // Sized at twice the count so the map does not rehash while being filled at the default
        // load factor.
        val existingMap = HashMap<String, StudentRecordEntity>(existingList.size * 2)
        for (e in existingList) existingMap[identityKey(e.classes, e.section, e.srNo)] = e
        val toPut = ArrayList<StudentRecordEntity>(students.size)
        for (student in students) {
            // Students missing any identity field are skipped rather than stored under a partial
            // key.
            val cls = student.classes ?: continue
            val section = student.section ?: continue
            val srNo = student.srNo ?: continue
            // If the list holds two students with the same identity, both resolve to the same
            // entity, so the later one's fields win and that object is added to toPut twice.
            val record = existingMap[identityKey(cls, section, srNo)] ?: StudentRecordEntity(
                schoolId = schoolId,
                classes = cls,
                section = section,
                srNo = srNo
            )
            record.apply {
                studentName = student.studentName; fatherName = student.fatherName; motherName = student.motherName
                dateOfBirth = student.dateOfBirth; mobileNo = student.mobileNo; rollNo = student.rollNo
                bloodGroup = student.bloodGroup; addressPta = student.addressPta
                if (!student.profileImageId.isNullOrBlank()) {
                    profileImageId = student.profileImageId
                }
                uid = student.uid ?: schoolId
                if (!student.faceEmbeddingEncrypted.isNullOrBlank()) {
                    faceEmbeddingEncrypted = student.faceEmbeddingEncrypted
                }
                this.updatedAt = updatedAt
            }
            toPut.add(record)
        }
        if (toPut.isNotEmpty()) box.put(toPut)
    }

    /**
     * Does nothing when no matching record exists and removes only the first match.
     */
    private fun removeLocalStudent(schoolId: String, className: String, section: String, srNo: String) {
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val existing = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, className, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, section, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.srNo, srNo, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .findFirst() ?: return
        box.remove(existing)
    }

    internal fun loadLocalStudents(schoolId: String, className: String, section: String): List<Student> {
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val entities = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, className, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, section, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        return entities.map { entity ->
            Student(
                srNo = entity.srNo,
                studentName = entity.studentName,
                fatherName = entity.fatherName,
                motherName = entity.motherName,
                dateOfBirth = entity.dateOfBirth,
                mobileNo = entity.mobileNo,
                classes = entity.classes,
                section = entity.section,
                rollNo = entity.rollNo,
                bloodGroup = entity.bloodGroup,
                addressPta = entity.addressPta,
                profileImageId = entity.profileImageId,
                uid = entity.uid,
                faceEmbeddingEncrypted = entity.faceEmbeddingEncrypted
            )
        }.sortedByName()
    }

    /**
     * For example, school "s1", class "5" and section "A" give "students_sync_s1_5_A".
     */
    internal fun cacheKey(schoolId: String, className: String, section: String): String =
        "students_sync_${schoolId}_${className}_${section}"

    /**
     * Returns 0 for a key that has never been synced.
     */
    internal fun getLastSync(key: String): Long {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        val record = box.query().equal(SyncMetadata_.key, key, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst()
        return record?.lastSyncTime ?: 0L
    }

    private fun setLastSync(key: String, value: Long) {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        // Updates the row for this key if one exists, otherwise creates it.
        val record = (box.query().equal(SyncMetadata_.key, key, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst() ?: SyncMetadata(key = key)).apply {
            lastSyncTime = value
        }
        box.put(record)
    }

    internal suspend fun fetchServerUpdatedAt(schoolId: String, authToken: String): Long {
        val now = System.currentTimeMillis()
        // The cached value is served only while the school matches and fewer than 20 s have
        // passed; looking up another school replaces the single cached entry.
        if (schoolId == versionCacheSchoolId && (now - versionCacheAt) < versionCacheTtlMs) {
            return versionCacheValue
        }

        val url = "$FIREBASE_BASE_URL/$schoolId/last_data_update.json?auth=$authToken"
        // A failed request or a null body yields 0, and that 0 is cached for the full TTL like any
        // other value.
        val value = runCatching {
            httpClient.get(url).body<Long?>() ?: 0L
        }.getOrDefault(0L)

        versionCacheSchoolId = schoolId
        versionCacheValue = value
        versionCacheAt = now
        return value
    }

    private fun JsonPrimitive.getLongOrNull(): Long? {
        return this.longOrNullInternal()
    }

    /**
     * Only whole numbers parse, so "12" gives 12 while "1.5" or "abc" give null.
     */
    private fun JsonPrimitive.longOrNullInternal(): Long? {
        return this.content.toLongOrNull()
    }

    internal fun List<Student>.sortedByName(): List<Student> {
        // Lowercasing makes the order case-insensitive, and null names sort first as an empty
        // string.
        return sortedBy { (it.studentName ?: "").lowercase() }
    }
}
