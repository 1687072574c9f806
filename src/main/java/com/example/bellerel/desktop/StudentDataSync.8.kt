package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object StudentDataSync {

    /**
     * Rebuild parent_phone_index from current local/cloud students set.
     * Safe to run multiple times (idempotent writes to the same index paths).
     */
    suspend fun backfillParentPhoneIndexForSchool(schoolId: String, authToken: String): ParentIndexBackfillResult {
        if (schoolId.isBlank() || authToken.isBlank()) {
            return ParentIndexBackfillResult(0, 0, 0, false, "Missing schoolId/authToken")
        }

        // Any failure while loading students yields all-zero counts and success false.
        return runCatching {
            val students = loadAllStudentsPreferLocal(schoolId = schoolId, authToken = authToken)
            // Duplicates collapse: three students sharing two numbers give two PUTs, in first-seen
            // order.
            val uniquePhones = linkedSetOf<String>()
            var scanned = 0

            students.forEach { student ->
                scanned++
                val phone = normalizePhone(student.mobileNo)
                // Students without a usable phone still count toward scanned.
                if (phone.isNotBlank()) {
                    uniquePhones += phone
                }
            }

            var writes = 0
            uniquePhones.forEach { phone ->
                val indexUrl = "$FIREBASE_BASE_URL/parent_phone_index/$phone/$schoolId.json?auth=$authToken"
                // Each PUT has its own runCatching, so one failed phone is counted as unwritten
                // and the loop continues with the rest.
                val ok = runCatching {
                    val response = httpClient.put(indexUrl) {
                        contentType(ContentType.Application.Json)
                        setBody(true)
                    }
                    response.status.isSuccess()
                }.getOrDefault(false)
                if (ok) writes++
            }

            // Success only when every unique phone was written; with no phones, this reports
            // success with zero writes.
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

    private suspend fun syncParentPhoneIndexForStudent(
        schoolId: String,
        authToken: String,
        student: Student
    ) {
        val normalizedPhone = normalizePhone(student.mobileNo)
        if (normalizedPhone.isBlank()) return
        val indexUrl = "$FIREBASE_BASE_URL/parent_phone_index/$normalizedPhone/$schoolId.json?auth=$authToken"
        // Write failures are discarded here; the caller gets no result.
        runCatching {
            httpClient.put(indexUrl) {
                contentType(ContentType.Application.Json)
                setBody(true)
            }
        }
    }

}
