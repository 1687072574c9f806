/*
 * Keeps staff salary structures and payslips in step between the remote JSON tree at
 * FIREBASE_BASE_URL and a local ObjectBox store. Each read loads the local copy first and then
 * fetches the remote node. Decoded remote records are written into the store and returned. A
 * failed request, an unreadable body or an empty decoded result returns the local copy instead.
 * Each write stamps timestamps, sends a PUT or DELETE, mirrors the change locally only after that
 * call returns, and then touches a last_salary_update marker. Local rows are keyed by schoolId,
 * staffId and, for payslips, payslipId, all compared case-insensitively.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.SalaryErp
import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * A singleton whose only state is the payslip comparator; all persistent state lives in the remote
 * tree and the ObjectBox store.
 */
object SalaryDataSync {
    // Newest month first, then the latest update first.
    private val payslipOrder =
        PayslipThenByUpdatedAtDescending(PayslipByMonthDescending())

    /**
     * A blank schoolId returns an empty list without touching the store or the network.
     */
    suspend fun getAllStructures(schoolId: String, authToken: String): List<StaffSalaryStructure> {
        if (schoolId.isBlank()) return emptyList()
        // Loaded before the request so every failure path below can return it.
        val local = loadAllStructures(schoolId)
        return try {
            // Structure and payslip nodes sit under schoolSessionBasePath(schoolId), with the auth
            // token passed as a query parameter.
            val response = httpClient.get(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_salary.json?auth=$authToken"
            )
            // A null body or a decode failure yields null, and the `?: return local` then leaves
            // the whole function with the local list.
            val json = try {
                response.body<JsonObject?>()
            } catch (_: Exception) {
                null
            } ?: return local
            // Each child key is taken as a staffId. Children that are not objects or fail to
            // decode are dropped. Blank staffId and schoolId fields are filled from the key and
            // the argument, so key "s1" holding staffId "" gives staffId "s1".
            val structures = json.mapNotNull { (staffId, value) ->
                (value as? JsonObject)?.let {
                    runCatching {
                        jsonConfig.decodeFromJsonElement(StaffSalaryStructure.serializer(), it)
                    }.getOrNull()
                }?.let { parsed ->
                    parsed.copy(
                        staffId = parsed.staffId.ifBlank { staffId },
                        schoolId = parsed.schoolId.ifBlank { schoolId }
                    )
                }
            }
            // Writes through to the store before returning. Local rows missing from the remote
            // node are kept, not deleted.
            structures.forEach { upsertLocalStructure(it) }
            // If every child was malformed, the result is empty and the local list is returned
            // instead.
            if (structures.isEmpty()) local else structures
        } catch (_: Exception) {
            local
        }
    }

    /**
     * Needs both ids; a blank one returns null.
     */
    suspend fun getStructure(schoolId: String, staffId: String, authToken: String): StaffSalaryStructure? {
        if (schoolId.isBlank() || staffId.isBlank()) return null
        val local = loadStructure(schoolId, staffId)
        return try {
            val response = httpClient.get(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_salary/$staffId.json?auth=$authToken"
            )
            val json = try {
                response.body<JsonObject?>()
            } catch (_: Exception) {
                null
            } ?: return local
            // Unlike the list read, staffId and schoolId are always overwritten with the
            // arguments, not only when blank.
            val remote = runCatching {
                jsonConfig.decodeFromJsonElement(StaffSalaryStructure.serializer(), json)
            }.getOrNull()?.copy(staffId = staffId, schoolId = schoolId)
            // If decoding fails, nothing is written and the local copy is returned.
            if (remote != null) upsertLocalStructure(remote)
            remote ?: local
        } catch (_: Exception) {
            local
        }
    }

    /**
     * Returns false for a blank schoolId or staffId; otherwise true only if the PUT did not throw.
     */
    suspend fun upsertStructure(schoolId: String, authToken: String, structure: StaffSalaryStructure): Boolean {
        if (schoolId.isBlank() || structure.staffId.isBlank()) return false
        val now = System.currentTimeMillis()
        // A positive createdAt is kept, and zero or a negative value becomes now. updatedAt is
        // always now, and schoolId is forced to the argument.
        val prepared = structure.copy(
            schoolId = schoolId,
            createdAt = if (structure.createdAt > 0L) structure.createdAt else now,
            updatedAt = now
        )
        return try {
            httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_salary/${prepared.staffId}.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(prepared)
            }
            // Runs only after the PUT returns, so a thrown request leaves the store untouched.
            upsertLocalStructure(prepared)
            // Marker errors are swallowed inside touchSalaryVersion and do not change the returned
            // true.
            touchSalaryVersion(schoolId, authToken, now)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reads one staff member's payslips, keyed by payslipId under that staffId.
     */
    suspend fun getPayslips(schoolId: String, staffId: String, authToken: String): List<StaffPayslip> {
        if (schoolId.isBlank() || staffId.isBlank()) return emptyList()
        val local = loadPayslips(schoolId, staffId)
        return try {
            val response = httpClient.get(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_payslips/$staffId.json?auth=$authToken"
            )
            val json = try {
                response.body<JsonObject?>()
            } catch (_: Exception) {
                null
            } ?: return local
            // Blank payslipId, schoolId and staffId fields are filled from the key and the
            // arguments, matching the path that upsertPayslip writes.
            val remote = json.mapNotNull { (payslipId, value) ->
                (value as? JsonObject)?.let {
                    runCatching {
                        jsonConfig.decodeFromJsonElement(StaffPayslip.serializer(), it)
                    }.getOrNull()
                }?.let { parsed ->
                    parsed.copy(
                        payslipId = parsed.payslipId.ifBlank { payslipId },
                        schoolId = parsed.schoolId.ifBlank { schoolId },
                        staffId = parsed.staffId.ifBlank { staffId }
                    )
                }
            }
            // The remote list, or the local list when the remote one is empty, is sorted with
            // payslipOrder before returning.
            remote.forEach { upsertLocalPayslip(it) }
            (if (remote.isEmpty()) local else remote)
                .sortedWith(payslipOrder)
        } catch (_: Exception) {
            // The exception path also sorts the local list.
            local.sortedWith(payslipOrder)
        }
    }

    /**
     * Walks a two-level node, staffId then payslipId, to gather every payslip of the school.
     */
    suspend fun getAllPayslips(schoolId: String, authToken: String): List<StaffPayslip> {
        if (schoolId.isBlank()) return emptyList()
        val local = loadAllPayslips(schoolId)
        return try {
            val response = httpClient.get(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_payslips.json?auth=$authToken"
            )
            val json = try {
                response.body<JsonObject?>()
            } catch (_: Exception) {
                null
            } ?: return local
            val remote = json.flatMap { (staffId, value) ->
                val staffNode = value as? JsonObject ?: return@flatMap emptyList<StaffPayslip>()
                // The staff key from the outer level fills a blank staffId, and the inner key
                // fills a blank payslipId.
                staffNode.mapNotNull { (payslipId, each) ->
                    (each as? JsonObject)?.let {
                        runCatching {
                            jsonConfig.decodeFromJsonElement(StaffPayslip.serializer(), it)
                        }.getOrNull()
                    }?.let { parsed ->
                        parsed.copy(
                            payslipId = parsed.payslipId.ifBlank { payslipId },
                            schoolId = parsed.schoolId.ifBlank { schoolId },
                            staffId = parsed.staffId.ifBlank { staffId }
                        )
                    }
                }
            }
            remote.forEach { upsertLocalPayslip(it) }
            (if (remote.isEmpty()) local else remote)
                .sortedWith(payslipOrder)
        } catch (_: Exception) {
            local.sortedWith(payslipOrder)
        }
    }

    /**
     * Returns the prepared payslip so the caller receives any generated id or number. Returns null
     * for a blank schoolId or staffId, or when the PUT throws.
     */
    suspend fun upsertPayslip(schoolId: String, authToken: String, payslip: StaffPayslip): StaffPayslip? {
        if (schoolId.isBlank() || payslip.staffId.isBlank()) return null
        val now = System.currentTimeMillis()
        // Generated values reuse one now. A blank payslipId becomes a random UUID, and a blank
        // payslipNo comes from SalaryErp.generatePayslipNo(now). Zero or negative paymentDate and
        // createdAt become now.
        val prepared = payslip.copy(
            payslipId = payslip.payslipId.ifBlank { UUID.randomUUID().toString() },
            schoolId = schoolId,
            payslipNo = payslip.payslipNo.ifBlank { SalaryErp.generatePayslipNo(now) },
            paymentDate = if (payslip.paymentDate > 0L) payslip.paymentDate else now,
            createdAt = if (payslip.createdAt > 0L) payslip.createdAt else now,
            updatedAt = now
        )
        return try {
            httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_payslips/${prepared.staffId}/${prepared.payslipId}.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(prepared)
            }
            // Local upsert and marker touch happen only after a PUT that did not throw.
            upsertLocalPayslip(prepared)
            touchSalaryVersion(schoolId, authToken, now)
            prepared
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Needs schoolId, staffId and payslipId, since all three form the remote path and the local
     * key.
     */
    suspend fun deletePayslip(schoolId: String, authToken: String, payslip: StaffPayslip): Boolean {
        if (schoolId.isBlank() || payslip.staffId.isBlank() || payslip.payslipId.isBlank()) return false
        return try {
            httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/staff_payslips/${payslip.staffId}/${payslip.payslipId}.json?auth=$authToken"
            )
            // Removes at most one local row, the first match.
            removeLocalPayslip(schoolId, payslip.staffId, payslip.payslipId)
            touchSalaryVersion(schoolId, authToken, System.currentTimeMillis())
            true
        } catch (_: Exception) {
            false
        }
    }

    // Writes the salary update marker both under the school root and under the session path.
    private suspend fun touchSalaryVersion(schoolId: String, authToken: String, now: Long = System.currentTimeMillis()) {
        // Each PUT runs in its own runCatching, so a failure of the first still lets the second
        // run, and no error reaches the caller.
        runCatching {
            httpClient.put(
                "$FIREBASE_BASE_URL/$schoolId/last_salary_update.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(now)
            }
        }
        runCatching {
            httpClient.put(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/last_salary_update.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(now)
            }
        }
    }

    /**
     * Case-insensitive match on schoolId, so a stored "ABC" is found for "abc".
     */
    private fun loadAllStructures(schoolId: String): List<StaffSalaryStructure> =
        ObjectBox.store.boxFor(StaffSalaryStructureEntity::class.java)
            .query()
            .equal(StaffSalaryStructureEntity_.schoolId, schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()
            .map { it.toModel() }

    /**
     * Returns the first row matching both ids, or null.
     */
    private fun loadStructure(schoolId: String, staffId: String): StaffSalaryStructure? =
        ObjectBox.store.boxFor(StaffSalaryStructureEntity::class.java)
            .query()
            .equal(StaffSalaryStructureEntity_.schoolId, schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffSalaryStructureEntity_.staffId, staffId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
            ?.toModel()

    /**
     * Finds the row with the same schoolId and staffId so it can reuse its id.
     */
    private fun upsertLocalStructure(structure: StaffSalaryStructure) {
        val box = ObjectBox.store.boxFor(StaffSalaryStructureEntity::class.java)
        val existing = box.query()
            .equal(StaffSalaryStructureEntity_.schoolId, structure.schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffSalaryStructureEntity_.staffId, structure.staffId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
        // An existing id makes put replace that row. With 0, ObjectBox inserts a new row and
        // assigns an id, so each school and staff pair keeps one row.
        box.put(structure.toEntity(existing?.id ?: 0L))
    }

    /**
     * Unsorted; callers sort with payslipOrder.
     */
    private fun loadPayslips(schoolId: String, staffId: String): List<StaffPayslip> =
        ObjectBox.store.boxFor(StaffPayslipEntity::class.java)
            .query()
            .equal(StaffPayslipEntity_.schoolId, schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffPayslipEntity_.staffId, staffId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()
            .map { it.toModel() }

    private fun loadAllPayslips(schoolId: String): List<StaffPayslip> =
        ObjectBox.store.boxFor(StaffPayslipEntity::class.java)
            .query()
            .equal(StaffPayslipEntity_.schoolId, schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()
            .map { it.toModel() }

    /**
     * Matches on all three keys, so two payslips of one staff member stay separate rows.
     */
    private fun upsertLocalPayslip(payslip: StaffPayslip) {
        val box = ObjectBox.store.boxFor(StaffPayslipEntity::class.java)
        val existing = box.query()
            .equal(StaffPayslipEntity_.schoolId, payslip.schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffPayslipEntity_.staffId, payslip.staffId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffPayslipEntity_.payslipId, payslip.payslipId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
        // As with structures, a reused id updates the row and 0 inserts a new one.
        box.put(payslip.toEntity(existing?.id ?: 0L))
    }

    /**
     * Does nothing when no row matches.
     */
    private fun removeLocalPayslip(schoolId: String, staffId: String, payslipId: String) {
        val box = ObjectBox.store.boxFor(StaffPayslipEntity::class.java)
        box.query()
            .equal(StaffPayslipEntity_.schoolId, schoolId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffPayslipEntity_.staffId, staffId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .equal(StaffPayslipEntity_.payslipId, payslipId, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
            ?.let { box.remove(it) }
    }

    /**
     * Copies fields one by one. A field added to the model and entity but not here, or in
     * toEntity, is lost when a record passes through the store.
     */
    private fun StaffSalaryStructureEntity.toModel() = StaffSalaryStructure(
        staffId = staffId, schoolId = schoolId, basic = basic, hra = hra, transport = transport,
        otherAllowance = otherAllowance, pf = pf, esi = esi, tax = tax,
        otherDeduction = otherDeduction, effectiveFrom = effectiveFrom, notes = notes,
        createdAt = createdAt, updatedAt = updatedAt
    )

    /**
     * The id argument is the store key, which has no counterpart in the model.
     */
    private fun StaffSalaryStructure.toEntity(id: Long) = StaffSalaryStructureEntity(
        id = id, schoolId = schoolId, staffId = staffId, basic = basic, hra = hra,
        transport = transport, otherAllowance = otherAllowance, pf = pf, esi = esi, tax = tax,
        otherDeduction = otherDeduction, effectiveFrom = effectiveFrom, notes = notes,
        createdAt = createdAt, updatedAt = updatedAt
    )

    /**
     * Drops the store id, so models read back carry only their business keys.
     */
    private fun StaffPayslipEntity.toModel() = StaffPayslip(
        payslipId = payslipId, schoolId = schoolId, staffId = staffId, staffName = staffName,
        designation = designation, mobile = mobile, month = month, workingDays = workingDays,
        paidDays = paidDays, basic = basic, hra = hra, transport = transport,
        otherAllowance = otherAllowance, pf = pf, esi = esi, tax = tax,
        otherDeduction = otherDeduction, bonus = bonus, advance = advance, fine = fine,
        concession = concession, paidAmount = paidAmount, paymentMode = paymentMode,
        paymentDate = paymentDate, notes = notes, payslipNo = payslipNo,
        createdAt = createdAt, updatedAt = updatedAt
    )

    /**
     * Must list the same fields as the reader above for a store round trip to return an equal
     * payslip.
     */
    private fun StaffPayslip.toEntity(id: Long) = StaffPayslipEntity(
        id = id, schoolId = schoolId, staffId = staffId, payslipId = payslipId,
        staffName = staffName, designation = designation, mobile = mobile, month = month,
        workingDays = workingDays, paidDays = paidDays, basic = basic, hra = hra,
        transport = transport, otherAllowance = otherAllowance, pf = pf, esi = esi, tax = tax,
        otherDeduction = otherDeduction, bonus = bonus, advance = advance, fine = fine,
        concession = concession, paidAmount = paidAmount, paymentMode = paymentMode,
        paymentDate = paymentDate, notes = notes, payslipNo = payslipNo,
        createdAt = createdAt, updatedAt = updatedAt
    )
}
