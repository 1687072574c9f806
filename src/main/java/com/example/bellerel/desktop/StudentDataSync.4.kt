package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// This file is an excerpt of the StudentDataSync object. It shows the Excel upload path:
// it validates and normalizes the incoming rows, pushes them to the server in chunks with
// progress reports, then updates the tombstone list, the parent phone index, the parent
// summaries, the local cache and the data version.
// Members of the object used here but declared elsewhere:
//   private suspend fun patchJson(url: String, body: JsonObject): Boolean
//   private fun studentPathKey(student: Student): String?
//   private fun identityKey(className: String, sectionName: String, srNo: String): String
//   suspend fun touchStudentDataVersion(schoolId: String, authToken: String, now: Long)
//   private fun excelMergeBody(student: Student, schoolId: String, now: Long): JsonObject
//   private fun upsertLocalStudentsBatch(schoolId: String, students: List<Student>, updatedAt: Long)
//   fun cacheKey(schoolId: String, className: String, sectionName: String): String
//   private fun setLastSync(key: String, value: Long)
//   private fun normalizePhone(value: String): String
//   class BulkExcelUpsertResult(...)
object StudentDataSync {
    suspend fun upsertStudentsFromExcel(
        schoolId: String,
        authToken: String,
        incoming: List<Student>,
        onProgress: suspend (done: Int, total: Int, message: String) -> Unit = { _, _, _ -> },
    ): BulkExcelUpsertResult {
        // Without credentials nothing is sent, and every incoming row counts as failed.
        if (schoolId.isBlank() || authToken.isBlank()) {
            return BulkExcelUpsertResult(0, incoming.size, "Not logged in.")
        }
        val validRows = linkedMapOf<String, Student>()
        var skipped = 0
        incoming.forEach { raw ->
            val className = raw.classes?.trim().orEmpty()
            val section = raw.section?.trim().orEmpty()
            val srNo = raw.srNo?.trim().orEmpty()
            if (className.isBlank() || section.isBlank() || srNo.isBlank()) {
                skipped++
                return@forEach
            }
            val student = raw.copy(
                srNo = srNo,
                classes = className,
                section = section,
                uid = raw.uid ?: schoolId,
            )
            // A later row with the same class, section and serial number replaces the earlier one
            // but keeps the earlier row's position. Duplicates are not counted as skipped.
            validRows[identityKey(className, section, srNo)] = student
        }
        val rows = validRows.values.toList()
        val totalRows = rows.size
        if (totalRows == 0) {
            return BulkExcelUpsertResult(0, skipped, "No valid student rows.")
        }

        onProgress(0, totalRows, "Uploading 0/$totalRows…")

        // One timestamp is shared by the server bodies, the local cache, the last-sync marks and
        // the data version.
        val now = System.currentTimeMillis()
        var uploaded = 0
        // Each chunk is one PATCH request, so 100 rows make requests of 40, 40 and 20.
        rows.chunked(40).forEach { chunk ->
            val body = buildJsonObject {
                chunk.forEach { student ->
                    val pathKey = studentPathKey(student) ?: return@forEach
                    put(pathKey, excelMergeBody(student, schoolId, now))
                }
            }
            val ok = patchJson(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student.json?auth=$authToken",
                body,
            )
            // Earlier chunks stay on the server. Every row not yet uploaded counts as failed, and
            // the tombstones, indexes, cache and version are left untouched.
            if (!ok) {
                return BulkExcelUpsertResult(
                    uploaded,
                    skipped + (totalRows - uploaded),
                    if (uploaded > 0) "Partial save. Failed after $uploaded." else "Failed.",
                )
            }
            uploaded += chunk.size
            onProgress(uploaded, totalRows, "Uploading $uploaded/$totalRows…")
        }

        // In a Firebase PATCH, null deletes a key, so re-uploaded students are removed from the
        // deleted list. The result of this request is ignored.
        val tombBody = buildJsonObject {
            rows.forEach { student ->
                val pathKey = studentPathKey(student) ?: return@forEach
                put(pathKey, JsonNull)
            }
        }
        patchJson(
            "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted.json?auth=$authToken",
            tombBody,
        )
        val phoneIndexBody = buildJsonObject {
            rows.forEach { student ->
                val phone = normalizePhone(student.mobileNo)
                if (phone.isBlank()) return@forEach
                // The multi-path key "phone/schoolId" adds this school under the phone without
                // overwriting other schools already listed there.
                put("$phone/$schoolId", JsonPrimitive(true))
            }
        }
        // If no row has a phone, no request is made.
        if (phoneIndexBody.isNotEmpty()) {
            patchJson("$FIREBASE_BASE_URL/parent_phone_index.json?auth=$authToken", phoneIndexBody)
        }
        DesktopParentViewHelper.writeParentViewSummaries(schoolId, authToken, rows)
        upsertLocalStudentsBatch(schoolId, rows, now)
        // Each distinct class and section gets one last-sync mark.
        rows
            .map { cacheKey(schoolId, it.classes.orEmpty(), it.section.orEmpty()) }
            .toSet()
            .forEach { setLastSync(it, now) }
        touchStudentDataVersion(schoolId, authToken, now)
        onProgress(totalRows, totalRows, "Uploading $totalRows/$totalRows…")
        return BulkExcelUpsertResult(
            totalRows,
            skipped,
            "Saved.",
        )
    }
}
