/*
 * Keeps a local ObjectBox cache of student fee records in step with a remote JSON tree that is
 * addressed by school session, class, section and serial number. getFees compares a per-student
 * sync stamp with a school-wide change marker. From that it serves the cache, refetches the
 * student's whole subtree, or pulls only the records and deletion tombstones newer than the stamp.
 * getAllFees walks the whole session tree and merges it into the cache. upsertFeeRemote and
 * deleteFeeRemote write to the server first, then mirror the change locally, move the stamp when
 * that is safe, and bump the change marker.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeRecord
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * Holds no fields; all sync state lives in the ObjectBox store (fee entities and SyncMetadata
 * stamps) and on the server, so every caller shares it through those.
 */
object FeeDataSync {

    suspend fun getFees(
        schoolId: String,
        className: String,
        section: String,
        srNo: String,
        authToken: String
    ): List<FeeRecord> {
        // Any blank path part returns an empty list before the store or network is touched, since
        // the key and URLs need all four parts.
        if (schoolId.isBlank() || className.isBlank() || section.isBlank() || srNo.isBlank()) {
            return emptyList()
        }

        // The cache is read before any network call, so this list is still available as a fallback
        // if the sync below throws.
        val localFees = loadLocalFees(schoolId, className, section, srNo)
        val lastSync = getLastSync(cacheKey(schoolId, className, section, srNo))
        val serverUpdatedAt = fetchServerUpdatedAt(schoolId, authToken)

        // The server has a change marker and it is not newer than our last sync.
        val cacheLooksReliable = localFees.isNotEmpty() && serverUpdatedAt in 1..lastSync
        if (cacheLooksReliable) {
            return localFees.sortedByUpdated()
        }

        try {
            // A stamp of 0 means this student was never synced (getLastSync's default). An empty
            // cache has nothing to patch, so both cases take the whole subtree instead of a delta.
            if (lastSync == 0L || localFees.isEmpty()) {
                fullSync(schoolId, className, section, srNo, authToken)
            } else {
                incrementalSync(
                    schoolId = schoolId,
                    className = className,
                    section = section,
                    srNo = srNo,
                    authToken = authToken,
                    lastSync = lastSync,
                    serverUpdatedAt = serverUpdatedAt
                )
            }
        } catch (_: Exception) {
            // Returns the cache as it was before the sync, so a network or decoding failure still
            // yields the last known records.
            return localFees.sortedByUpdated()
        }

        return try {
            // Re-reads the store so the result reflects what the sync just wrote, falling back to
            // the earlier list if the read fails.
            loadLocalFees(schoolId, className, section, srNo).sortedByUpdated()
        } catch (_: Exception) {
            localFees.sortedByUpdated()
        }
    }

    suspend fun getAllFees(
        schoolId: String,
        authToken: String
    ): List<FeeRecord> {
        if (schoolId.isBlank()) return emptyList()

        // Read first so it can be returned if the request fails or the server has no fee node.
        val localAll = loadAllLocalFees(schoolId)
        return try {
            val response = httpClient.get(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees.json?auth=$authToken"
            )
            val root = response.body<JsonObject?>() ?: return localAll
            // The tree nests class, then section, then serial number, then fee id. Any level that
            // is not an object is skipped, and a fee that fails to decode is dropped without
            // stopping the walk.
            val mapped = buildList {
                root.forEach { (className, sectionNode) ->
                    val sectionMap = sectionNode as? JsonObject ?: return@forEach
                    sectionMap.forEach { (section, studentsNode) ->
                        val studentMap = studentsNode as? JsonObject ?: return@forEach
                        studentMap.forEach { (srNo, feesNode) ->
                            val feePayload = feesNode as? JsonObject ?: return@forEach
                            feePayload.forEach { (_, feeNode) ->
                                val feeJson = feeNode as? JsonObject ?: return@forEach
                                runCatching {
                                    jsonConfig.decodeFromJsonElement(FeeRecord.serializer(), feeJson)
                                }.getOrNull()?.let { fee -> add(fee.inPath(schoolId, className, section, srNo)) }
                            }
                        }
                    }
                }
            }
            // Only adds or overwrites cache rows; local fees absent from the server are kept, and
            // no per-student sync stamp is changed here.
            mapped.forEach(::upsertLocalFee)
            // An empty remote result falls back to the cache rather than returning nothing.
            if (mapped.isNotEmpty()) mapped.sortedByUpdated() else localAll.sortedByUpdated()
        } catch (_: Exception) {
            localAll.sortedByUpdated()
        }
    }

    suspend fun upsertFeeRemote(
        schoolId: String,
        authToken: String,
        fee: FeeRecord
    ): Boolean {
        val className = fee.className
        val section = fee.section
        val srNo = fee.srNo
        // These three values form the URL path and the cache key, so a blank one would write to
        // the wrong node.
        if (className.isBlank() || section.isBlank() || srNo.isBlank()) return false

        val now = System.currentTimeMillis()
        // Read after `now`: a change the marker does not show yet is stamped later than `now`.
        val cacheWasCurrent = cacheIsCurrent(schoolId, className, section, srNo, authToken)
        // A blank feeId gets a fresh UUID, and createdAt is set only when it is 0. updatedAt is
        // always now, which is the field incrementalSync orders by to find this change.
        val payload = fee.copy(
            feeId = fee.feeId.ifBlank { UUID.randomUUID().toString() },
            schoolId = schoolId,
            createdAt = if (fee.createdAt == 0L) now else fee.createdAt,
            updatedAt = now
        )

        return try {
            val response = httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees/$className/$section/$srNo/${payload.feeId}.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }

            // A non-success status leaves the cache, stamp and marker untouched.
            if (!response.status.isSuccess()) return false

            // Clears any tombstone left for this feeId by an earlier delete, so the deleted list
            // stops naming a fee that exists again. A failure here is ignored because the save
            // itself has succeeded.
            runCatching {
                httpClient.delete(
                    "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees_deleted/$className/$section/$srNo/${payload.feeId}.json?auth=$authToken"
                )
            }

            upsertLocalFee(payload)
            // The stamp moves on only when the cache already held every remote change; otherwise
            // the next getFees fetches them from the old stamp.
            if (cacheWasCurrent) setLastSync(cacheKey(schoolId, className, section, srNo), now)
            // Bumps the marker so other clients' getFees sees a marker newer than their stamps and
            // syncs.
            touchFeesDataVersion(schoolId, authToken, now)
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun deleteFeeRemote(
        schoolId: String,
        authToken: String,
        fee: FeeRecord
    ): Boolean {
        // feeId is also required here because it names the exact remote node and local row to
        // remove.
        if (fee.className.isBlank() || fee.section.isBlank() || fee.srNo.isBlank() || fee.feeId.isBlank()) {
            return false
        }
        val now = System.currentTimeMillis()
        // Checked before the delete for the same reason as in upsertFeeRemote: only then can the
        // stamp move to now without skipping others' changes.
        val cacheWasCurrent = cacheIsCurrent(schoolId, fee.className, fee.section, fee.srNo, authToken)

        return try {
            val response = httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees/${fee.className}/${fee.section}/${fee.srNo}/${fee.feeId}.json?auth=$authToken"
            )
            if (!response.status.isSuccess()) return false

            // Writes a tombstone holding the delete time under the fee id. incrementalSync on
            // other clients reads these by value to drop their local copies.
            httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees_deleted/${fee.className}/${fee.section}/${fee.srNo}/${fee.feeId}.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(now)
            }

            removeLocalFee(schoolId, fee.className, fee.section, fee.srNo, fee.feeId)
            if (cacheWasCurrent) setLastSync(cacheKey(schoolId, fee.className, fee.section, fee.srNo), now)
            touchFeesDataVersion(schoolId, authToken, now)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Writes the same time to a school-level node and a session-level node. Each write is wrapped
     * on its own, so one failing does not stop the other, and neither failure reaches the caller.
     * fetchServerUpdatedAt reads the school-level one.
     */
    suspend fun touchFeesDataVersion(
        schoolId: String,
        authToken: String,
        now: Long = System.currentTimeMillis()
    ) {
        runCatching {
            httpClient.put(
                "$FIREBASE_BASE_URL/$schoolId/last_fees_update.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(now)
            }
        }
        runCatching {
            httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/last_fees_update.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(now)
            }
        }
    }

    private suspend fun fullSync(
        schoolId: String,
        className: String,
        section: String,
        srNo: String,
        authToken: String
    ) {
        // A missing node comes back as null and becomes an empty object, so replaceFeeCache then
        // clears every cached fee for this student.
        val payload = httpClient.get(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees/$className/$section/$srNo.json?auth=$authToken"
        ).body<JsonObject?>() ?: JsonObject(emptyMap())

        replaceFeeCache(schoolId, className, section, srNo, payload)
        setLastSync(cacheKey(schoolId, className, section, srNo), System.currentTimeMillis())
    }

    private suspend fun incrementalSync(
        schoolId: String,
        className: String,
        section: String,
        srNo: String,
        authToken: String,
        lastSync: Long,
        serverUpdatedAt: Long
    ) {
        // The orderBy and startAt query asks the server for children whose updatedAt is at least
        // lastSync + 1. Example: with lastSync 1000, it starts at 1001, so records stamped 1000,
        // already seen, are not fetched again.
        val updatedRecords = httpClient.get(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees/$className/$section/$srNo.json?auth=$authToken"
        ) {
            parameter("orderBy", "\"updatedAt\"")
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        // A node that is not an object or fails to decode is skipped; the cast sits inside
        // runCatching, so it cannot abort the loop.
        updatedRecords.forEach { (_, node) ->
            val fee = runCatching {
                jsonConfig.decodeFromJsonElement(FeeRecord.serializer(), node as JsonObject)
            }.getOrNull() ?: return@forEach
            upsertLocalFee(fee.inPath(schoolId, className, section, srNo))
        }

        // Tombstones store their delete time as the value, hence ordering by value. Only the keys,
        // the fee ids, are used.
        val deletedRecords = httpClient.get(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/student_fees_deleted/$className/$section/$srNo.json?auth=$authToken"
        ) {
            parameter("orderBy", "\"\$value\"")
            parameter("startAt", lastSync + 1)
        }.body<JsonObject?>() ?: JsonObject(emptyMap())

        deletedRecords.keys.forEach { feeId ->
            removeLocalFee(schoolId, className, section, srNo, feeId)
        }

        setLastSync(
            cacheKey(schoolId, className, section, srNo),
            maxOf(System.currentTimeMillis(), serverUpdatedAt, lastSync)
        )
    }

    private fun replaceFeeCache(
        schoolId: String,
        className: String,
        section: String,
        srNo: String,
        payload: JsonObject
    ) {
        val box = ObjectBox.store.boxFor(FeeRecordEntity::class.java)
        // Every cached row for this student is removed first, so the cache ends up holding exactly
        // the decodable records in payload.
        val existing = box.query()
            .equal(FeeRecordEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.section, section, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.srNo, srNo, CASE_SENSITIVE)
            .build()
            .find()

        if (existing.isNotEmpty()) {
            box.remove(existing)
        }

        // Entries that fail to decode are left out and, after the removal above, are no longer
        // cached at all.
        val entities = payload.mapNotNull { (_, node) ->
            val fee = runCatching {
                jsonConfig.decodeFromJsonElement(FeeRecord.serializer(), node as JsonObject)
            }.getOrNull() ?: return@mapNotNull null
            fee.inPath(schoolId, className, section, srNo).toEntity()
        }
        if (entities.isNotEmpty()) {
            box.put(entities)
        }
    }

    private fun upsertLocalFee(fee: FeeRecord) {
        val box = ObjectBox.store.boxFor(FeeRecordEntity::class.java)
        // Matches on all five identity fields; the same feeId under another student is a different
        // row.
        val existing = box.query()
            .equal(FeeRecordEntity_.schoolId, fee.schoolId, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.className, fee.className, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.section, fee.section, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.srNo, fee.srNo, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.feeId, fee.feeId, CASE_SENSITIVE)
            .build()
            .findFirst()

        // Reusing the found entity keeps its ObjectBox id, so put updates that row instead of
        // adding a second one.
        val entity = (existing ?: FeeRecordEntity()).apply {
            schoolId = fee.schoolId
            className = fee.className
            section = fee.section
            srNo = fee.srNo
            feeId = fee.feeId
            installmentName = fee.installmentName
            totalAmount = fee.totalAmount
            paidAmount = fee.paidAmount
            dueDate = fee.dueDate
            paymentMode = fee.paymentMode
            notes = fee.notes
            receiptNo = fee.receiptNo
            concessionAmount = fee.concessionAmount
            fineAmount = fee.fineAmount
            paymentDate = fee.paymentDate
            createdAt = fee.createdAt
            updatedAt = fee.updatedAt
        }
        box.put(entity)
    }

    private fun removeLocalFee(
        schoolId: String,
        className: String,
        section: String,
        srNo: String,
        feeId: String
    ) {
        val box = ObjectBox.store.boxFor(FeeRecordEntity::class.java)
        // Removes at most the first match. When nothing matches, it does nothing.
        box.query()
            .equal(FeeRecordEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.section, section, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.srNo, srNo, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.feeId, feeId, CASE_SENSITIVE)
            .build()
            .findFirst()
            ?.let(box::remove)
    }

    private fun loadLocalFees(
        schoolId: String,
        className: String,
        section: String,
        srNo: String
    ): List<FeeRecord> {
        val box = ObjectBox.store.boxFor(FeeRecordEntity::class.java)
        return box.query()
            .equal(FeeRecordEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.section, section, CASE_SENSITIVE)
            .equal(FeeRecordEntity_.srNo, srNo, CASE_SENSITIVE)
            .build()
            .find()
            .map { it.toRecord() }
            .sortedByUpdated()
    }

    /**
     * Returned unsorted; getAllFees sorts whichever list it returns.
     */
    private fun loadAllLocalFees(
        schoolId: String
    ): List<FeeRecord> {
        val box = ObjectBox.store.boxFor(FeeRecordEntity::class.java)
        return box.query()
            .equal(FeeRecordEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .build()
            .find()
            .map { it.toRecord() }
    }

    /** Whether the server's change marker shows nothing newer than this student's last sync. */
    private suspend fun cacheIsCurrent(schoolId: String, className: String, section: String, srNo: String, authToken: String): Boolean =
        fetchServerUpdatedAt(schoolId, authToken) in 1..getLastSync(cacheKey(schoolId, className, section, srNo))

    private fun cacheKey(
        schoolId: String,
        className: String,
        section: String,
        srNo: String
    ): String = "fees_sync_${schoolId}_${className}_${section}_$srNo"

    private fun getLastSync(key: String): Long {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        return box.query()
            .equal(SyncMetadata_.key, key, CASE_SENSITIVE)
            .build()
            .findFirst()
            ?.lastSyncTime
            ?: 0L
    }

    /**
     * Updates the existing metadata row for the key, or creates one on the first sync, so each key
     * keeps a single row.
     */
    private fun setLastSync(key: String, value: Long) {
        val box = ObjectBox.store.boxFor(SyncMetadata::class.java)
        val metadata = box.query()
            .equal(SyncMetadata_.key, key, CASE_SENSITIVE)
            .build()
            .findFirst()
            ?: SyncMetadata(key = key)
        metadata.lastSyncTime = value
        box.put(metadata)
    }

    private suspend fun fetchServerUpdatedAt(
        schoolId: String,
        authToken: String
    ): Long {
        // Any failure, or a null body, becomes 0. The range 1..lastSync never contains 0, so
        // callers treat the marker as unknown and do not trust the cache.
        return runCatching {
            val metaResponse = httpClient.get("$FIREBASE_BASE_URL/$schoolId/last_fees_update.json?auth=$authToken")
            metaResponse.body<Long?>() ?: 0L
        }.getOrDefault(0L)
    }

    /** Blank identity fields are filled from the path the fee was read under, so the cache finds it. */
    private fun FeeRecord.inPath(schoolId: String, className: String, section: String, srNo: String) = copy(
        schoolId = this.schoolId.ifBlank { schoolId },
        className = this.className.ifBlank { className },
        section = this.section.ifBlank { section },
        srNo = this.srNo.ifBlank { srNo }
    )

    /**
     * Builds a new entity without an id, so put inserts it; replaceFeeCache relies on this after
     * removing the old rows.
     */
    private fun FeeRecord.toEntity(): FeeRecordEntity = FeeRecordEntity(
        schoolId = schoolId,
        className = className,
        section = section,
        srNo = srNo,
        feeId = feeId,
        installmentName = installmentName,
        totalAmount = totalAmount,
        paidAmount = paidAmount,
        dueDate = dueDate,
        paymentMode = paymentMode,
        notes = notes,
        receiptNo = receiptNo,
        concessionAmount = concessionAmount,
        fineAmount = fineAmount,
        paymentDate = paymentDate,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    private fun FeeRecordEntity.toRecord(): FeeRecord = FeeRecord(
        feeId = feeId,
        schoolId = schoolId,
        srNo = srNo,
        className = className,
        section = section,
        installmentName = installmentName,
        totalAmount = totalAmount,
        paidAmount = paidAmount,
        dueDate = dueDate,
        paymentMode = paymentMode,
        notes = notes,
        receiptNo = receiptNo,
        concessionAmount = concessionAmount,
        fineAmount = fineAmount,
        paymentDate = paymentDate,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    /**
     * Every list this object returns passes through this one comparator, so all results share the
     * same order.
     */
    private fun List<FeeRecord>.sortedByUpdated(): List<FeeRecord> = sortedWith(UpdatedAtDescendingComparator())
}
