package com.example.bellerel.desktop

import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.objectbox.query.QueryBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object StudentDataSync {
    /** Remove stale parent_phone_index entries for this phone+school when no student still holds that number. */
    private suspend fun cleanupParentPhoneIndexIfNeeded(
        schoolId: String,
        authToken: String,
        normalizedPhone: String
    ) {
        // Without a local store the lookup can't be trusted, so nothing is deleted.
        if (!ObjectBox.isReady()) return
        // A failed lookup counts as "still used" so the index entry is kept
        val stillUsed = runCatching {
            val studentBox = ObjectBox.store.boxFor(StudentRecordEntity::class.java)
            studentBox.query()
                .equal(StudentRecordEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
                .any { normalizePhone(it.mobileNo) == normalizedPhone }
        }.getOrDefault(true)

        if (!stillUsed) {
            // Index cleanup is best-effort
            runCatching {
                httpClient.delete(
                    "$FIREBASE_BASE_URL/parent_phone_index/$normalizedPhone/$schoolId.json?auth=$authToken"
                )
            }
        }
    }

    private suspend fun fetchJsonObjectSafe(url: String): JsonObject {
        val response = httpClient.get(url)
        val raw = response.bodyAsText()
        // A missing path comes back as the literal text "null"; it and an empty body both become
        // an empty object.
        if (raw.isBlank() || raw == "null") return JsonObject(emptyMap())
        val element = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
        // Unparseable text, arrays and bare values also give an empty object, so callers always
        // get an object.
        return element as? JsonObject ?: JsonObject(emptyMap())
    }

    data class ParentIndexBackfillResult(
        val studentsScanned: Int,
        val phonesIndexed: Int,
        val indexWrites: Int,
        val success: Boolean,
        val message: String
    )

    private fun normalizePhone(value: String?): String {
        if (value.isNullOrBlank()) return ""
        val digits = value.filter(Char::isDigit)
        /**
         * Keeps only the last 10 digits, so country codes and separators don't matter: "+1 (555)
         * 010-2345" gives digits "15550102345" (11), stored as "5550102345".
         */
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    /** Short timeouts for listing Section / Sr keys. */
    private fun io.ktor.client.request.HttpRequestBuilder.listSectionSrKeysTimeout() {
        timeout {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 15_000
        }
    }

    /** Larger request timeout for PATCH mutations. */
    private fun io.ktor.client.request.HttpRequestBuilder.patchJsonTimeout() {
        timeout {
            requestTimeoutMillis = 60_000
        }
    }

    /** Puts the value into the merge payload only when it is non-null and non-empty. */
    private fun MutableMap<String, JsonElement>.excelMergeBodyPutString(key: String, value: String?) {
        // Leaving the key out keeps a blank cell from overwriting the stored field with an empty
        // string.
        if (!value.isNullOrEmpty()) put(key, JsonPrimitive(value))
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

}
