/*
 * Keeps a school's student roster in step between a Firebase Realtime Database, reached over REST
 * with a Ktor client, and a local ObjectBox store. Reads check the local cache first: a class
 * section is served from ObjectBox when its stored sync time is at least the server's school-wide
 * update stamp, and otherwise it is refilled by a full or incremental fetch. Writes (single
 * upserts, photo patches, deletes and chunked Excel imports) go to the remote store first. Only on
 * success do they mirror the change into ObjectBox, stamp the section's sync time and maintain the
 * deletion tombstones and a phone-to-school index for parents. Imports and deletes then always
 * publish a new update stamp, and single upserts and photo patches do so on request. Publishing
 * also refreshes the in-memory copy of that stamp that the read path consults.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.objectbox.Box
import io.objectbox.query.QueryBuilder
import java.util.ArrayList
import java.util.LinkedHashSet
import kotlin.text.toLongOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no state but the three volatile fields of the update-stamp cache. Public suspend entry
 * points move their work onto Dispatchers.IO because the ObjectBox queries they reach block the
 * calling thread.
 */
object StudentDataSync {
    // Short-lived cache for last-update timestamp lookups.
    private const val VERSION_CACHE_MS = 20_000L

    /**
     * School id for which versionCacheValue was last fetched or published. A lookup for any other
     * school bypasses the cache.
     */
    @Volatile private var versionCacheSchoolId: String = ""
    /**
     * Last known server update stamp in epoch milliseconds. It is 0 when the remote read failed or
     * held no value, and loadStudentsForSection treats 0 as unknown.
     */
    @Volatile private var versionCacheValue: Long = 0L
    /**
     * Wall-clock time the cached stamp was stored. An entry older than VERSION_CACHE_MS is fetched
     * again; for example, a stamp stored at 100_000 is served at 119_999 but not at 120_000.
     */
    @Volatile private var versionCacheAt: Long = 0L

    /**
     * Number of students packed into one multi-path PATCH during an Excel import, so 95 rows go
     * out as chunks of 40, 40 and 15.
     */
    private const val EXCEL_FIREBASE_CHUNK = 40

    /**
     * Returns (class, section) pairs discovered from key names only; loadClassSectionsShallow does
     * the two-level shallow walk.
     */
    suspend fun listClassSectionsShallow(schoolId: String, authToken: String): List<ClassSectionKey> =
        withContext(Dispatchers.IO) { loadClassSectionsShallow(schoolId, authToken) }

    /**
     * Whole-school roster. It reads the local cache first and falls back to a remote load of each
     * section only when the cache holds no student of this school.
     */
    suspend fun loadAllStudentsPreferLocal(schoolId: String, authToken: String): List<Student> =
        withContext(Dispatchers.IO) { loadAllStudentsFromPreferredSource(schoolId, authToken) }

    /**
     * Counts students from the local cache when it has any. Otherwise it counts SR keys section by
     * section on the server without downloading the records.
     */
    suspend fun countStudentsPreferLocal(schoolId: String, authToken: String): Int =
        withContext(Dispatchers.IO) { countStudentsFromPreferredSource(schoolId, authToken) }

    /**
     * Returns lowercased "class|section|srNo" keys, the same shape identityKey builds, so callers
     * can match rows against existing students.
     */
    suspend fun identityKeysPreferLocal(schoolId: String, authToken: String): Set<String> =
        withContext(Dispatchers.IO) { identityKeysFromPreferredSource(schoolId, authToken) }

    /**
     * Neither suspend nor moved to IO, so the caller picks the thread. A store that is not ready
     * and any query error both give an empty list, so an empty result does not tell a school with
     * no students apart from a failed read.
     */
    internal fun loadAllLocalStudents(schoolId: String): List<Student> {
        if (!ObjectBox.isReady()) return emptyList()
        return try {
            ObjectBox.store.boxFor(StudentRecordEntity::class.java).query()
                .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().find().mapNotNull { r ->
                    if (r.srNo == "_placeholder") return@mapNotNull null
                    // Records whose srNo is the literal "_placeholder" were dropped just above.
                    // Every other record is copied field by field into the shared Student model.
                    Student(
                        srNo = r.srNo, studentName = r.studentName, fatherName = r.fatherName,
                        motherName = r.motherName, dateOfBirth = r.dateOfBirth, mobileNo = r.mobileNo,
                        classes = r.classes, section = r.section, rollNo = r.rollNo,
                        bloodGroup = r.bloodGroup, addressPta = r.addressPta, profileImageId = r.profileImageId,
                        uid = r.uid, faceEmbeddingEncrypted = r.faceEmbeddingEncrypted
                    )
                }
        } catch (_: Throwable) { emptyList() }
    }

    /** SR keys only for one class-section (shallow Firebase read — no full payload download). */
    internal suspend fun listSectionSrKeys(
        schoolId: String, className: String, sectionName: String, authToken: String
    ): Set<String> {
        // The class and section names become path segments exactly as given, without trimming.
        // Firebase REST addresses a node by appending .json to its path.
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json"
        val data = try {
            httpClient.get(url) {
                parameter("auth", authToken)
                // With shallow=true, Firebase returns each child key mapped to true instead of the
                // child's data, so only the SR numbers cross the network.
                parameter("shallow", "true")
                // Applies the 15 s request, 8 s connect and 15 s socket limits defined below.
                listSectionSrKeysTimeout()
            }.body<JsonObject?>()
        } catch (_: Throwable) {
            // Network, timeout and parse failures all become null and then an empty set. So does a
            // missing node, which Firebase returns as JSON null.
            null
        } ?: return emptySet()
        // Keys that begin with an underscore are markers, not students, and are left out along
        // with blank keys.
        return data.keys.filter { k ->
            k.isNotBlank() && k != "_placeholder" && !k.startsWith("_")
        }.toSet()
    }

    /**
     * Section roster for callers; loadStudentsForSection decides between the cache and a sync.
     */
    suspend fun getStudents(
        schoolId: String, className: String, sectionName: String, authToken: String
    ): List<Student> =
        withContext(Dispatchers.IO) { loadStudentsForSection(schoolId, className, sectionName, authToken) }

    // Updates the local version cache and publishes the new timestamp; network failures are ignored.
    suspend fun touchStudentDataVersion(
        schoolId: String,
        authToken: String,
        now: Long = System.currentTimeMillis(),
    ) {
        // The cache is primed before the network write. A fetchServerUpdatedAt for this school
        // within 20 s therefore returns now, even if the PUT below never lands.
        versionCacheSchoolId = schoolId
        versionCacheValue = now
        versionCacheAt = System.currentTimeMillis()
        runCatching {
            // The stamp sits at the school root, outside schoolSessionBasePath, so one value
            // covers every section of the school. The body is the bare number.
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
        // Downloads every student of the section in one response. This request has no try around
        // it, so a network error propagates to loadStudentsForSection, which then serves the old
        // local list.
        val response = httpClient.get(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json?auth=$authToken"
        )
        // A null result becomes an empty object. replaceClassSectionCache then deletes every local
        // record of the section and inserts none.
        val json = response.body<JsonElement?>().asFirebaseObject() ?: JsonObject(emptyMap())
        // The section is replaced rather than merged, so records gone from the server also
        // disappear locally without needing a tombstone.
        replaceClassSectionCache(schoolId, className, sectionName, json)
        // The sync time comes from the local clock, not from the server stamp;
        // loadStudentsForSection later compares the two.
        setLastSync(cacheKey(schoolId, className, sectionName), System.currentTimeMillis())
    }

    /** Remove stale parent_phone_index entries for this phone+school when no student still holds that number. */
    private suspend fun cleanupParentPhoneIndexIfNeeded(
        schoolId: String,
        authToken: String,
        normalizedPhone: String
    ) {
        // With the store closed nothing is deleted, because the usage check below cannot run.
        if (!ObjectBox.isReady()) return
        // A failed lookup counts as "still used" so the index entry is kept
        val stillUsed = runCatching {
            // Scans every cached student of the school, not one section, since a phone can belong
            // to children in several classes. For example, deleting the only cached child with
            // 9876543210 leaves no match, so that phone's entry for this school is removed.
            val studentBox = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
            studentBox.query()
                .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
                .any { normalizePhone(it.mobileNo) == normalizedPhone }
        }.getOrDefault(true)

        // The scan cannot see the deleted student, because deleteStudentRemote removes the local
        // record before calling this method.
        if (!stillUsed) {
            // Index cleanup is best-effort
            runCatching {
                // Deletes only this school's child under the phone, which leaves the entries of
                // other schools that share the number.
                httpClient.delete(
                    "$FIREBASE_BASE_URL/parent_phone_index/$normalizedPhone/$schoolId.json?auth=$authToken"
                )
            }
        }
    }

    /**
     * Always yields an object. A blank body, the literal null that Firebase returns for a missing
     * node, unparsable text and non-object JSON such as a number all become an empty object.
     * Exceptions from the request itself are not caught.
     */
    private suspend fun fetchJsonObjectSafe(url: String): JsonObject {
        val response = httpClient.get(url)
        val raw = response.bodyAsText()
        if (raw.isBlank() || raw == "null") return JsonObject(emptyMap())
        val element = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
        return element as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * Result of backfillParentPhoneIndexForSchool. It holds the students read, the distinct
     * normalized phones, the index PUTs that succeeded, whether every phone was written, and a
     * text line describing the run.
     */
    data class ParentIndexBackfillResult(
        val studentsScanned: Int,
        val phonesIndexed: Int,
        val indexWrites: Int,
        val success: Boolean,
        val message: String
    )

    /**
     * Reduces a number to its digits and keeps the last ten, so country codes and separators do
     * not split one phone into several index keys. For example, "+91 98765-43210" gives
     * "919876543210", which is twelve digits and is trimmed to "9876543210". Null or blank input
     * gives an empty string, which callers treat as no phone.
     */
    private fun normalizePhone(value: String?): String {
        if (value.isNullOrBlank()) return ""
        val digits = value.filter(Char::isDigit)
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    /** Short timeouts for listing Section / Sr keys. */
    private fun io.ktor.client.request.HttpRequestBuilder.listSectionSrKeysTimeout() {
        // Ktor HttpTimeout limits in milliseconds: the whole call, connection setup, and the
        // longest gap between data packets.
        timeout {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 15_000
        }
    }

    /** Larger request timeout for PATCH mutations. */
    private fun io.ktor.client.request.HttpRequestBuilder.patchJsonTimeout() {
        timeout {
            // Only the overall limit is raised; the connect and socket limits stay at the client's
            // defaults. A chunk of 40 students can take longer than the 15 s allowed for key
            // listing.
            requestTimeoutMillis = 60_000
        }
    }

    /** Puts the value into the merge payload only when it is non-null and non-empty. */
    private fun putString(payload: MutableMap<String, JsonElement>, key: String, value: String?) {
        // Empty strings are skipped as well as null, so a blank Excel cell never overwrites a
        // stored value during a PATCH merge.
        if (!value.isNullOrEmpty()) payload[key] = JsonPrimitive(value)
    }

    /** Outcome of a bulk Excel upsert. */
    data class BulkExcelUpsertResult(
        val successCount: Int,
        val failureCount: Int,
        val message: String
    )

    /** Class and section pair. */
    data class ClassSectionKey(
        val className: String,
        val section: String
    )

    /**
     * Writes one student and, on success, mirrors it locally, refreshes the parent phone index and
     * parent summary, and optionally bumps the school stamp. mergeExisting selects a PATCH of the
     * non-empty sheet fields, which keeps the stored photo and face data; otherwise a PUT replaces
     * the node with the fully serialized student. Returns false for missing path parts, a
     * non-success status, or an exception in any later step, even though the remote write has then
     * already landed.
     */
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
        /**
         * All three parts are needed to form the node path. For example, a section of "  " trims
         * to empty, and the call returns false without any request.
         */
        if (className.isEmpty() || sectionName.isEmpty() || srNo.isEmpty()) {
            return false
        }

        val now = System.currentTimeMillis()
        val body = if (mergeExisting) {
            excelMergeBody(student, schoolId, now)
        } else {
            // A PUT replaces the whole node, so any stored field absent from this encoding is gone
            // afterwards.
            val obj = jsonConfig.encodeToJsonElement(Student.serializer(), student).jsonObject.toMutableMap()
            obj["updatedAt"] = JsonPrimitive(now)
            // A student without a uid is tagged with the school id, as in the other write paths
            // here.
            obj["uid"] = JsonPrimitive(student.uid ?: schoolId)
            JsonObject(obj)
        }

        return try {
            val studentUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName/$srNo.json?auth=$authToken"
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
            // A refused write stops here, before any local change, so the cache never shows a
            // student the server rejected.
            if (!response.status.isSuccess()) {
                return false
            }
            // Clear any deleted marker for this student; a failure here is ignored.
            val deletedUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/$className/$sectionName/$srNo.json?auth=$authToken"
            runCatching { httpClient.delete(deletedUrl) }
            // Cached under the trimmed path parts, the same ones a delete looks up.
            upsertLocalStudent(schoolId, student.copy(classes = className, section = sectionName, srNo = srNo), now)
            // Marks the section as synced at the same time written to updatedAt, so a later read
            // can trust the local copy.
            setLastSync(cacheKey(schoolId, className, sectionName), now)
            // Its own failures are swallowed inside, so the phone index cannot turn a saved
            // student into a false result.
            syncParentPhoneIndexForStudent(schoolId, authToken, student)
            // Any exception thrown by this helper reaches the catch below, and the method then
            // returns false.
            DesktopParentViewHelper.writeParentViewSummary(schoolId, authToken, student)
            if (touchVersion) {
                // Passing now keeps the published stamp equal to the student's updatedAt.
                touchStudentDataVersion(schoolId, authToken, now)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // Patches a student's photo fields on the remote store, then updates the local copy and the sync marker.
    suspend fun patchStudentPhotoRemote(
        schoolId: String,
        authToken: String,
        student: Student,
        touchVersion: Boolean = true
    ): Boolean {
        // Uses the same trimmed path parts as the upsert, so the patch lands on the node the
        // upsert created.
        val cls = student.classes?.trim().orEmpty()
        val sec = student.section?.trim().orEmpty()
        val sr = student.srNo?.trim().orEmpty()
        if (cls.isBlank() || sec.isBlank() || sr.isBlank()) return false
        val now = System.currentTimeMillis()
        // Only photo and identity fields are sent, so the PATCH leaves names, phone and other
        // fields as stored. A null profileImageId is sent as an empty string.
        val patch = buildJsonObject {
            put("profileImageId", JsonPrimitive(student.profileImageId ?: ""))
            put("updatedAt", JsonPrimitive(now))
            put("uid", JsonPrimitive(student.uid ?: schoolId))
            put("classes", JsonPrimitive(cls))
            put("section", JsonPrimitive(sec))
            put("srNo", JsonPrimitive(sr))
            // A blank embedding is left out, which keeps any embedding already on the server.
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
            // upsertLocalStudent keeps the cached photo id and embedding whenever the incoming
            // value is blank.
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

    // The Excel upload path:
    // it validates and normalizes the incoming rows, pushes them to the server in chunks with
    // progress reports, then updates the tombstone list, the parent phone index, the parent
    // summaries, the local cache and the data version.
    suspend fun upsertStudentsFromExcel(
        schoolId: String,
        authToken: String,
        incoming: List<Student>,
        onProgress: suspend (done: Int, total: Int, message: String) -> Unit = { _, _, _ -> },
    ): BulkExcelUpsertResult {
        // Without a school or a token nothing is attempted, and every incoming row counts as
        // failed.
        if (schoolId.isBlank() || authToken.isBlank()) {
            return BulkExcelUpsertResult(0, incoming.size, "Not logged in.")
        }
        // Keyed by identityKey, so duplicate rows collapse into one. The last row's data wins, but
        // the position of the first is kept; for example, rows "10","A","12" and "10","a","12"
        // produce a single upload carrying the second row.
        val validRows = linkedMapOf<String, Student>()
        var skipped = 0
        incoming.forEach { raw ->
            val className = raw.classes?.trim().orEmpty()
            val section = raw.section?.trim().orEmpty()
            val srNo = raw.srNo?.trim().orEmpty()
            if (className.isBlank() || section.isBlank() || srNo.isBlank()) {
                // Only rows missing a path part are counted here. Duplicates dropped by the map
                // count as neither skipped nor uploaded.
                skipped++
                return@forEach
            }
            // The stored copy carries the trimmed parts, so path keys, local records and sync keys
            // all agree.
            val student = raw.copy(
                srNo = srNo,
                classes = className,
                section = section,
                uid = raw.uid ?: schoolId,
            )
            validRows[identityKey(className, section, srNo)] = student
        }
        val rows = validRows.values.toList()
        val totalRows = rows.size
        // Every row was invalid, so nothing is sent and all of them are reported as failures.
        if (totalRows == 0) {
            return BulkExcelUpsertResult(0, skipped, "No valid student rows.")
        }

        onProgress(0, totalRows, "Uploading 0/$totalRows…")

        // One timestamp serves the whole import: every row's updatedAt, each section's sync time
        // and the published stamp.
        val now = System.currentTimeMillis()
        var uploaded = 0
        // Each chunk becomes one PATCH against school_student, with keys such as
        // "10/A/12/studentName". A Firebase multi-path update sets each listed leaf and leaves the
        // sibling fields alone.
        rows.chunked(EXCEL_FIREBASE_CHUNK).forEach { chunk ->
            val body = buildJsonObject {
                chunk.forEach { student ->
                    val pathKey = studentPathKey(student) ?: return@forEach
                    // One key per field, so fields the sheet does not carry (photo id, face
                    // embedding) stay on the stored node.
                    excelMergeBody(student, schoolId, now).forEach { (field, value) -> put("$pathKey/$field", value) }
                }
            }
            val ok = patchJson(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student.json?auth=$authToken",
                body,
            )
            // Chunks already sent stay on the server, and the remaining rows are counted as
            // failed. For example, if the second chunk of 95 rows fails, uploaded is 40 and the
            // failures are skipped plus 55. This return also skips the tombstone, index, cache and
            // stamp steps, including for the 40 stored rows.
            if (!ok) {
                return BulkExcelUpsertResult(
                    uploaded,
                    skipped + (totalRows - uploaded),
                    if (uploaded > 0) "Partial save. Failed after $uploaded." else "Failed.",
                )
            }
            // chunk.size counts every row in the chunk; studentPathKey found a path for each,
            // since all rows passed validation.
            uploaded += chunk.size
            onProgress(uploaded, totalRows, "Uploading $uploaded/$totalRows…")
        }

        // Writing null through a multi-path PATCH deletes these tombstone nodes. Re-imported
        // students are then no longer removed by incrementalSync.
        val tombBody = buildJsonObject {
            rows.forEach { student ->
                val pathKey = studentPathKey(student) ?: return@forEach
                put(pathKey, JsonNull)
            }
        }
        // The result is not checked: the tombstone and index writes do not change the reported
        // outcome.
        patchJson(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted.json?auth=$authToken",
            tombBody,
        )
        // Builds an entry of the form "9876543210/schoolId" set to true for each phone. A repeated
        // phone just sets the same key again.
        val phoneIndexBody = buildJsonObject {
            rows.forEach { student ->
                val phone = normalizePhone(student.mobileNo)
                if (phone.isBlank()) return@forEach
                put("$phone/$schoolId", JsonPrimitive(true))
            }
        }
        // Skipped when no row has a phone. patchJson would also accept an empty body without
        // sending anything.
        if (phoneIndexBody.isNotEmpty()) {
            patchJson("$FIREBASE_BASE_URL/parent_phone_index.json?auth=$authToken", phoneIndexBody)
        }
        DesktopParentViewHelper.writeParentViewSummaries(schoolId, authToken, rows)
        // Uses one query and one put for the whole batch instead of a lookup per row.
        upsertLocalStudentsBatch(schoolId, rows, now)
        // Each distinct class section touched by the import gets the same sync time.
        rows
            .map { cacheKey(schoolId, it.classes.orEmpty(), it.section.orEmpty()) }
            .toSet()
            .forEach { setLastSync(it, now) }
        // Always published after an import, whereas for a single upsert the caller decides.
        touchStudentDataVersion(schoolId, authToken, now)
        onProgress(totalRows, totalRows, "Uploading $totalRows/$totalRows…")
        // Duplicates collapsed earlier are in neither count, so the two counts can add up to less
        // than incoming.size.
        return BulkExcelUpsertResult(
            totalRows,
            skipped,
            "Saved.",
        )
    }

    // Remote patch and delete calls, the key builders for a student, and the local cleanup that
    // follows a delete.
  private suspend fun patchJson(url: String, body: JsonObject): Boolean {
    // An empty body counts as success without a request, so callers can pass batches that may turn
    // out empty.
    if (body.isEmpty()) return true
    return try {
      // Catching Throwable turns every failure, including timeouts, into false.
      val response = httpClient.request {
        url(url)
        patchJsonTimeout()
        contentType(ContentType.Application.Json)
        setBody(body)
        method = HttpMethod.Patch
      }
      response.status.isSuccess()
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Path of one student under school_student; for example, " 10 ", "A", "12" gives "10/A/12".
   * Returns null when any part is blank, and keeps letter case, unlike identityKey.
   */
  private fun studentPathKey(student: Student): String? {
    val classes = student.classes?.trim().orEmpty()
    val section = student.section?.trim().orEmpty()
    val srNo = student.srNo?.trim().orEmpty()
    if (classes.isBlank() || section.isBlank() || srNo.isBlank()) return null
    return "$classes/$section/$srNo"
  }

  /**
   * Case-insensitive identity used for matching rows; for example, "10", " A ", "S12" gives
   * "10|a|s12". Null parts become empty segments, so a key string is always returned.
   */
  private fun identityKey(classes: String?, section: String?, srNo: String?): String {
    val normalizedClasses = classes?.trim().orEmpty().lowercase()
    val normalizedSection = section?.trim().orEmpty().lowercase()
    val normalizedSrNo = srNo?.trim().orEmpty().lowercase()
    return "$normalizedClasses|$normalizedSection|$normalizedSrNo"
  }

  /**
   * Deletes the remote node, writes a tombstone holding the deletion time, then removes the local
   * record and stamps the section. It then prunes the parent phone index when no cached student
   * still uses the number. Returns false when the remote delete is refused or anything throws.
   */
  suspend fun deleteStudentRemote(schoolId: String, authToken: String, student: Student): Boolean {
    // Any null part stops before a request is made. The trimmed values build the paths, as in
    // the upserts.
    val classes = student.classes?.trim() ?: return false
    val section = student.section?.trim() ?: return false
    val srNo = student.srNo?.trim() ?: return false
    // The same time goes into the tombstone, the section's sync time and the published stamp.
    // incrementalSync finds tombstones by this value.
    val now = System.currentTimeMillis()
    return try {
      val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/" +
        "$classes/$section/$srNo.json?auth=$authToken"
      val response = httpClient.request {
        url(url)
        method = HttpMethod.Delete
      }
      // A refused delete leaves the tombstone, the local cache and the index untouched.
      if (!response.status.isSuccess()) {
        false
      } else {
        val deleteUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/" +
          "$classes/$section/$srNo.json?auth=$authToken"
        // The tombstone's value is the bare number, which incrementalSync orders by through
        // orderBy "$value".
        httpClient.request {
          url(deleteUrl)
          contentType(ContentType.Application.Json)
          setBody(now)
          method = HttpMethod.Put
        }
        // Removal runs before the phone cleanup so that the deleted student's own number no longer
        // counts as in use.
        removeLocalStudent(schoolId, classes, section, srNo)
        setLastSync(cacheKey(schoolId, classes, section), now)
        val deletedPhone = normalizePhone(student.mobileNo)
        if (deletedPhone.isNotBlank()) {
          cleanupParentPhoneIndexIfNeeded(
            schoolId = schoolId,
            authToken = authToken,
            normalizedPhone = deletedPhone
          )
        }
        touchStudentDataVersion(schoolId, authToken, now)
        true
      }
    } catch (_: Exception) {
      false
    }
  }

    // The incremental sync with the remote store and the rebuilding of a class section's
    // local cache and the merge body for Excel imports.
    suspend fun incrementalSync(
        schoolId: String,
        className: String,
        sectionName: String,
        authToken: String,
        lastSync: Long,
        serverUpdatedAt: Long
    ) {
        // Asks Firebase only for records whose updatedAt child lies past lastSync. Records without
        // an updatedAt child fall outside a numeric startAt and are not returned.
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/$className/$sectionName.json?auth=$authToken"
        val response: JsonObject = httpClient.get(url) {
            // Firebase REST expects the child name as a quoted JSON string, hence the escaped
            // quotes.
            parameter("orderBy", "\"updatedAt\"")
            // Adding 1 excludes records written exactly at the last sync time; for example, a
            // lastSync of 1_000 asks for updatedAt of 1_001 or more.
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        // Entries that are not objects, or that fail to decode, are skipped one by one.
        for ((_, value) in response) {
            val payload = value as? JsonObject ?: continue
            val decoded = runCatching {
                jsonConfig.decodeFromJsonElement(Student.serializer(), payload)
            }.getOrNull()
            if (decoded == null) continue
            // A missing or non-numeric updatedAt falls back to the local clock.
            val updatedAt = payload["updatedAt"]?.jsonPrimitive?.longOrNull
                ?: System.currentTimeMillis()
            // The record is stored under the class, section and SR number it carries itself, not
            // under this call's className and sectionName.
            upsertLocalStudent(schoolId, decoded, updatedAt)
        }

        val deletedUrl =
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/$className/$sectionName.json?auth=$authToken"
        val deletedNodes: JsonObject = httpClient.get(deletedUrl) {
            // "$value" orders tombstones by their stored number, which is the deletion time
            // written by deleteStudentRemote.
            parameter("orderBy", "\"\$value\"")
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        // Tombstone keys are SR numbers. Each one removes the matching local record of this
        // section, if there is one.
        for ((srNo, _) in deletedNodes) {
            removeLocalStudent(schoolId, className, sectionName, srNo)
        }

        // Never moves the sync time backwards, nor below the server stamp seen in this round. For
        // example, with lastSync 1_000, server 5_000 and a local clock of 4_000, the result is
        // 5_000, so the next read sees server ≤ local and uses the cache.
        val nowSync = maxOf(System.currentTimeMillis(), maxOf(serverUpdatedAt, lastSync))
        setLastSync(cacheKey(schoolId, className, sectionName), nowSync)
    }

    private fun replaceClassSectionCache(
        schoolId: String,
        className: String,
        sectionName: String,
        payload: JsonObject
    ) {
        // Removes every cached record of the section, then inserts whatever the payload decodes
        // to. The removal and the insertion are two separate store calls.
        val box: Box<StudentRecordEntity> = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val existing = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, className, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, sectionName, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        if (existing.isNotEmpty()) box.remove(existing)

        // Child keys are ignored and the SR number comes from the decoded record. Children that
        // are not objects, fail to decode or lack srNo are dropped.
        val entities = payload.mapNotNull { (_, node) ->
            val studentObj = node as? JsonObject ?: return@mapNotNull null
            val student = runCatching {
                jsonConfig.decodeFromJsonElement(Student.serializer(), studentObj)
            }.getOrNull() ?: return@mapNotNull null
            val srNo = student.srNo ?: return@mapNotNull null
            val uid = student.uid ?: schoolId
            val updatedAt = studentObj["updatedAt"]?.jsonPrimitive?.longOrNull
                ?: System.currentTimeMillis()
            // Class and section come from the request path, not the record, so every cached row
            // belongs to the section being refreshed.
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
                faceEmbeddingEncrypted = student.faceEmbeddingEncrypted,
                updatedAt = updatedAt,
                schoolId = schoolId
            )
        }
        if (entities.isNotEmpty()) box.put(entities)
    }

    /**
     * Builds the merge payload for Excel PATCH writes: only non-empty text fields, plus uid and
     * updatedAt. The photo id and face embedding are never sent, so they stay as stored.
     */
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
                // Always set, even for sparse rows, so every merged node has an owner uid and a
                // fresh updatedAt for incrementalSync to find.
                this["uid"] = JsonPrimitive(student.uid ?: schoolId)
                this["updatedAt"] = JsonPrimitive(now)
            }
        return JsonObject(map)
    }

    // Upsert a single student into the local ObjectBox store.
    private fun upsertLocalStudent(schoolId: String, student: Student, updatedAt: Long) {
        // A student without a class, section or SR number is not cached.
        val cls = student.classes ?: return
        val section = student.section ?: return
        val srNo = student.srNo ?: return
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        // Exact, case-sensitive match on all four keys, so "A" and "a" are separate local records
        // here. upsertLocalStudentsBatch matches them case-insensitively instead.
        val existing = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, cls, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, section, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.srNo, srNo, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .findFirst()
        // A new record gets only its key fields from the constructor; the other fields are filled
        // in below.
        val record = (existing ?: StudentRecordEntity(
            schoolId = schoolId,
            classes = cls,
            section = section,
            srNo = srNo
        )).apply {
            studentName = student.studentName; fatherName = student.fatherName; motherName = student.motherName
            dateOfBirth = student.dateOfBirth; mobileNo = student.mobileNo; rollNo = student.rollNo
            bloodGroup = student.bloodGroup; addressPta = student.addressPta
            // A blank incoming photo id or embedding keeps the cached value, so a text-only update
            // does not erase it locally.
            if (!student.profileImageId.isNullOrBlank()) {
                profileImageId = student.profileImageId
            }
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
        // An empty batch returns before touching the store.
        if (students.isEmpty()) return
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val existingList = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        // Sized at twice the count to limit rehashing, and keyed by the lowercase identityKey.
        val existingMap = HashMap<String, StudentRecordEntity>(existingList.size * 2)
        // When two cached records differ only in letter case, the later one in query order takes
        // the map slot and is the one updated.
        for (e in existingList) existingMap[identityKey(e.classes, e.section, e.srNo)] = e
        val toPut = ArrayList<StudentRecordEntity>(students.size)
        for (student in students) {
            val cls = student.classes ?: continue
            val section = student.section ?: continue
            val srNo = student.srNo ?: continue
            // Matching by identityKey means a row with section "a" updates a cached record whose
            // section is "A". The record keeps its cached casing in the key fields, since those
            // are not reassigned.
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
        // All created and updated records are written in one put.
        if (toPut.isNotEmpty()) box.put(toPut)
    }

    /**
     * Does nothing when no record matches. Matching is exact and case-sensitive.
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

    /**
     * Does not check ObjectBox.isReady itself; loadStudentsForSection checks it before calling.
     */
    internal fun loadLocalStudents(schoolId: String, className: String, section: String): List<Student> {
        val box = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
        val entities = box.query()
            .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.classes, className, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .equal(StudentRecordEntity_.section, section, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
        // Converts each record back to the shared Student model.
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
     * Key of the section's SyncMetadata row, for example "students_sync_s1_10_A". Class and
     * section are used as given, so case and spacing matter.
     */
    internal fun cacheKey(schoolId: String, className: String, section: String): String =
        "students_sync_${schoolId}_${className}_${section}"

    /**
     * 0 means never synced, and loadStudentsForSection answers that with a full sync.
     */
    internal fun getLastSync(key: String): Long {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        val record = box.query().equal(SyncMetadata_.key, key, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst()
        return record?.lastSyncTime ?: 0L
    }

    /**
     * Finds or creates the row for the key and overwrites its time with whatever value is passed.
     */
    private fun setLastSync(key: String, value: Long) {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        val record = (box.query().equal(SyncMetadata_.key, key, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst() ?: SyncMetadata(key = key)).apply {
            lastSyncTime = value
        }
        box.put(record)
    }

    /**
     * Returns the school-wide last update stamp, cached per school for 20 s.
     */
    internal suspend fun fetchServerUpdatedAt(schoolId: String, authToken: String): Long {
        val now = System.currentTimeMillis()
        if (schoolId == versionCacheSchoolId && (now - versionCacheAt) < VERSION_CACHE_MS) {
            return versionCacheValue
        }

        // The same root path that touchStudentDataVersion writes to.
        val url = "$FIREBASE_BASE_URL/$schoolId/last_data_update.json?auth=$authToken"
        val value = runCatching {
            // A missing node, a body that is not a number, and a network error all give 0.
            httpClient.get(url).body<Long?>() ?: 0L
        }.getOrDefault(0L)

        // Failures are cached too, so a 0 is served for the next 20 s without retrying.
        versionCacheSchoolId = schoolId
        versionCacheValue = value
        versionCacheAt = now
        return value
    }

    /**
     * Parses the primitive's text, so both 1700 and "1700" give a number, while 17.5 or true give
     * null.
     */
    private val JsonPrimitive.longOrNull: Long?
        get() = this.longOrNullInternal()

    private fun JsonPrimitive.longOrNullInternal(): Long? {
        return this.content.toLongOrNull()
    }

    internal fun List<Student>.sortedByName(): List<Student> {
        // Case-insensitive, and null names sort first as an empty string.
        return sortedWith(StudentNameComparator())
    }

    /**
     * Rebuild parent_phone_index from current local/cloud students set.
     * Safe to run multiple times (idempotent writes to the same index paths).
     */
    suspend fun backfillParentPhoneIndexForSchool(schoolId: String, authToken: String): ParentIndexBackfillResult {
        // A blank school id or token returns a failed result without reading anything.
        if (schoolId.isBlank() || authToken.isBlank()) {
            return ParentIndexBackfillResult(0, 0, 0, false, "Missing schoolId/authToken")
        }

        return runCatching {
            // Uses the local cache whenever it holds any student of the school, so the index
            // reflects that cache rather than a fresh server read.
            val students = loadAllStudentsPreferLocal(schoolId = schoolId, authToken = authToken)
            // An insertion-ordered set, so each phone is written once even when several children
            // share it.
            val uniquePhones = linkedSetOf<String>()
            var scanned = 0

            students.forEach { student ->
                scanned++
                val phone = normalizePhone(student.mobileNo)
                if (phone.isNotBlank()) {
                    uniquePhones += phone
                }
            }

            var writes = 0
            uniquePhones.forEach { phone ->
                val indexUrl = "$FIREBASE_BASE_URL/parent_phone_index/$phone/$schoolId.json?auth=$authToken"
                val ok = runCatching {
                    // Each PUT is independent: a failure does not stop the others, but it leaves
                    // success false at the end.
                    val response = httpClient.put(indexUrl) {
                        contentType(ContentType.Application.Json)
                        setBody(true)
                    }
                    response.status.isSuccess()
                }.getOrDefault(false)
                if (ok) writes++
            }

            // success is true only when every distinct phone was written. With no phones at all it
            // is true with zero writes.
            ParentIndexBackfillResult(
                scanned,
                uniquePhones.size,
                writes,
                (writes == uniquePhones.size),
                "Backfill done: schoolId=$schoolId students=$scanned phones=${uniquePhones.size} writes=$writes"
            )
        }.getOrElse { error ->
            ParentIndexBackfillResult(
                0,
                0,
                0,
                false,
                "Backfill failed: schoolId=$schoolId error=${error.message}"
            )
        }
    }

    /**
     * Adds this school under the student's normalized phone. Blank phones and request failures are
     * passed over silently.
     */
    private suspend fun syncParentPhoneIndexForStudent(
        schoolId: String,
        authToken: String,
        student: Student
    ) {
        val normalizedPhone = normalizePhone(student.mobileNo)
        if (normalizedPhone.isBlank()) return
        val indexUrl = "$FIREBASE_BASE_URL/parent_phone_index/$normalizedPhone/$schoolId.json?auth=$authToken"
        runCatching {
            httpClient.put(indexUrl) {
                contentType(ContentType.Application.Json)
                setBody(true)
            }
        }
    }

    private suspend fun loadStudentsForSection(
        schoolId: String,
        className: String,
        sectionName: String,
        authToken: String
    ): List<Student> = withContext(Dispatchers.IO) {
        // Any blank key part returns an empty list without touching the store or the network.
        if (schoolId.isBlank() || className.isBlank() || sectionName.isBlank()) return@withContext emptyList()
        // Without an open store there is nothing to cache into, so no network read is attempted.
        if (!ObjectBox.isReady()) return@withContext emptyList()
        val localList = loadLocalStudents(schoolId, className, sectionName)
        val cacheKey = cacheKey(schoolId, className, sectionName)
        val localWatermark = getLastSync(cacheKey)
        // May come from the 20 s cache and is 0 when unknown. For example, with local 5_000 a
        // server stamp of 5_000 serves the cache, while 6_000 or 0 leads to a sync.
        val serverWatermark = fetchServerUpdatedAt(schoolId, authToken)
        // The local cache is current when the server watermark is known and not newer than the last sync
        if (localList.isNotEmpty() && serverWatermark in 1..localWatermark) {
            return@withContext localList.sortedByName()
        }
        try {
            // With no recorded sync or nothing cached, the incremental query has no reliable
            // starting point, so the whole section is reloaded.
            if (localWatermark == 0L || localList.isEmpty()) {
                fullSync(schoolId, className, sectionName, authToken)
            } else {
                incrementalSync(schoolId, className, sectionName, authToken, localWatermark, serverWatermark)
            }
        } catch (e: Exception) {
            // On any sync error the caller still gets the old cached list, which may be empty.
            return@withContext localList.sortedByName()
        }
        try {
            // Read again after syncing, because both sync paths write into the store rather than
            // returning students.
            loadLocalStudents(schoolId, className, sectionName).sortedByName()
        } catch (e: Exception) {
            localList.sortedByName()
        }
    }

    private suspend fun countStudentsFromPreferredSource(
        schoolId: String,
        authToken: String
    ): Int = withContext(Dispatchers.IO) {
        // Example: 300 cached students return 300 without any network call, while an empty cache
        // leads to a count of each section's SR keys on the server.
        if (schoolId.isBlank()) return@withContext 0
        val local = loadAllLocalStudents(schoolId)
        if (local.isNotEmpty()) return@withContext local.size
        if (authToken.isBlank()) return@withContext 0
        // Sends one shallow request per class, then one per section, one after another.
        listClassSectionsShallow(schoolId, authToken).sumOf { key ->
            listSectionSrKeys(schoolId, key.className, key.section, authToken).size
        }
    }

    private suspend fun identityKeysFromPreferredSource(
        schoolId: String,
        authToken: String
    ): Set<String> = withContext(Dispatchers.IO) {
        if (schoolId.isBlank()) return@withContext emptySet()
        val local = loadAllLocalStudents(schoolId)
        if (local.isNotEmpty()) {
            // Same shape as identityKey, but records with any blank part are skipped instead of
            // producing empty segments.
            return@withContext local.mapNotNull { student ->
                val c = student.classes.orEmpty().trim()
                val s = student.section.orEmpty().trim()
                val sr = student.srNo.orEmpty().trim()
                if (c.isEmpty() || s.isEmpty() || sr.isEmpty()) null
                else "${c.lowercase()}|${s.lowercase()}|${sr.lowercase()}"
            }.toSet()
        }
        if (authToken.isBlank()) return@withContext emptySet()
        val out = LinkedHashSet<String>()
        // The server fallback builds the same lowercase keys from shallow key names, so both
        // sources give comparable sets.
        listClassSectionsShallow(schoolId, authToken).forEach { key ->
            listSectionSrKeys(schoolId, key.className, key.section, authToken).forEach { sr ->
                out.add(
                    "${key.className.trim().lowercase()}|${key.section.trim().lowercase()}|${sr.trim().lowercase()}"
                )
            }
        }
        out
    }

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
    private suspend fun loadClassSectionsShallow(
        schoolId: String,
        authToken: String,
    ): List<ClassSectionKey> {
        if (schoolId.isBlank() || authToken.isBlank()) return emptyList()
        val schoolPath = "${schoolSessionBasePath(schoolId)}/school_student"
        val rootUrl = "$FIREBASE_BASE_URL/$schoolPath"

        val classes: JsonObject? = try {
            val resp = httpClient.get(rootUrl + ".json") {
                parameter("auth", authToken)
                parameter("shallow", "true")
                // Uses the same limits as listSectionSrKeysTimeout.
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
        if (classes == null) return emptyList()

        val out = ArrayList<ClassSectionKey>()
        // Requests run one after another, one per class key.
        for (className in classes.keys) {
            if (className.isBlank() || className.startsWith("_")) continue
            val classUrl = "$rootUrl/$className"
            val sections: JsonObject? = try {
                val resp = httpClient.get(classUrl + ".json") {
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
                // Names are kept exactly as returned, untrimmed, so they work directly as path
                // segments in later requests.
                out.add(ClassSectionKey(className, sectionName))
            }
        }
        return out
    }

    /**
     * Returns every student of the school, sorted by name through
     * [StudentDataSync.sortedByName].
     *
     * Reads from the local cache via [StudentDataSync.loadAllLocalStudents] when it
     * has any students. Otherwise every existing class/section bucket is enumerated
     * via [StudentDataSync.listClassSectionsShallow] and each bucket is loaded
     * through [StudentDataSync.getStudents].
     */
    private suspend fun loadAllStudentsFromPreferredSource(
        schoolId: String,
        authToken: String,
    ): List<Student> {
        if (schoolId.isBlank()) return emptyList()

        // Try the bulk local read first; a populated cache needs no network request.
        val bulkLocal = loadAllLocalStudents(schoolId)
        if (bulkLocal.isNotEmpty()) return bulkLocal.sortedByName()
        if (authToken.isBlank()) return emptyList()

        // Cache gap: enumerate every class/section bucket and load each one.
        val keys = listClassSectionsShallow(schoolId, authToken)
        val studentsByName = ArrayList<Student>()
        for (key in keys) {
            // getStudents caches each section locally as it loads, so the next call takes the bulk
            // local path above.
            studentsByName.addAll(getStudents(schoolId, key.className, key.section, authToken))
        }
        return studentsByName.sortedByName()
    }
}
