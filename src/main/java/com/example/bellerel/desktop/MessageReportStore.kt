/*
 * Keeps a record of each message-sending run in ObjectBox, keyed by school id, and can also push a
 * copy to a per-user Firebase Realtime Database path. save writes the local entity first. Only
 * when a non-blank token is given does it resolve the user's uid and POST a JSON payload.
 * listBySchool and clearBySchool select rows by exact, case-sensitive school id. Storage and
 * network errors are printed rather than thrown to the caller.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.objectbox.query.QueryBuilder
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object MessageReportStore {

    suspend fun save(
        schoolId: String,
        type: String = "Message",
        className: String,
        section: String,
        successCount: Int,
        failCount: Int,
        failedNumbers: String = "",
        nonWhatsappNumbers: String = "",
        whatsappFailedRetryNumbers: String = "",
        messageContent: String,
        sendingMethod: String = "WhatsApp Web",
        targetCount: Int,
        authToken: String = ""
    ) {
        // A failed local write is only logged, so the remote sync below still runs.
        runCatching {
            ObjectBox.store.boxFor(MessageReportEntity::class.java).put(
                MessageReportEntity(
                    schoolId = schoolId,
                    type = type,
                    className = className,
                    section = section,
                    successCount = successCount,
                    failCount = failCount,
                    failedNumbers = failedNumbers,
                    nonWhatsappNumbers = nonWhatsappNumbers,
                    whatsappFailedRetryNumbers = whatsappFailedRetryNumbers,
                    messageContent = messageContent,
                    sendingMethod = sendingMethod,
                    targetCount = targetCount
                )
            )
        }.onFailure { error ->
            error.printStackTrace()
        }

        // A blank token means the report stays local only.
        if (authToken.isNotBlank()) {
            syncReportToFirebase(
                authToken = authToken,
                type = type,
                className = className,
                section = section,
                successCount = successCount,
                failCount = failCount,
                failedNumbers = failedNumbers,
                nonWhatsappNumbers = nonWhatsappNumbers,
                whatsappFailedRetryNumbers = whatsappFailedRetryNumbers,
                messageContent = messageContent,
                sendingMethod = sendingMethod
            )
        }
    }

    fun listBySchool(schoolId: String): List<MessageReportEntity> {
        return runCatching {
            val box = ObjectBox.store.boxFor(MessageReportEntity::class.java)
            // Sorting happens in memory after the query, newest timestamp first. Any failure
            // yields an empty list, which looks the same as a school with no reports.
            box.query()
                .equal(MessageReportEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
                .sortedByDescending { it.timestamp }
        }.getOrDefault(emptyList())
    }

    fun clearBySchool(schoolId: String) {
        runCatching {
            val box = ObjectBox.store.boxFor(MessageReportEntity::class.java)
            val items = box.query()
                .equal(MessageReportEntity_.schoolId, schoolId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
            // Deletes every matched row in one call. With no matches, the vararg is empty.
            box.remove(*items.toTypedArray())
        }.onFailure { error ->
            error.printStackTrace()
        }
    }

    private suspend fun syncReportToFirebase(
        authToken: String,
        type: String,
        className: String,
        section: String,
        successCount: Int,
        failCount: Int,
        failedNumbers: String,
        nonWhatsappNumbers: String,
        whatsappFailedRetryNumbers: String,
        messageContent: String,
        sendingMethod: String
    ) {
        // If no uid can be resolved, the report is left unsynced without any signal.
        val uid = resolveAuthUid(authToken) ?: return
        val payload = buildJsonObject {
            // The timestamp is taken at sync time rather than read from the stored entity.
            // schoolId is not in the payload; the uid-based path scopes the data instead.
            put("timestamp", System.currentTimeMillis())
            put("type", type)
            put("className", className)
            put("section", section)
            put("successCount", successCount)
            put("failCount", failCount)
            put("failedNumbers", failedNumbers)
            put("nonWhatsappNumbers", nonWhatsappNumbers)
            put("whatsappFailedRetryNumbers", whatsappFailedRetryNumbers)
            put("messageContent", messageContent)
            put("sendingMethod", sendingMethod)
        }

        runCatching {
            // A POST to a Realtime Database `.json` URL appends a new child with a generated key,
            // so each call adds a report under message_report. The token is passed as the `auth`
            // query parameter.
            httpClient.preparePost(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/message_report.json?auth=$authToken"
            ) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.execute()
        }.onFailure { error ->
            error.printStackTrace()
        }
    }

    // Uses the uid from the token itself, falling back to an account lookup.
    private suspend fun resolveAuthUid(authToken: String): String? {
        extractUidFromIdToken(authToken)?.let { return it }
        // The account lookup needs an API key, so without one the uid stays unknown.
        if (FIREBASE_API_KEY.isBlank()) return null
        return runCatching {
            val response = httpClient.preparePost("$FIREBASE_IDENTITY_TOOLKIT_URL/accounts:lookup?key=$FIREBASE_API_KEY") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("idToken", authToken) })
            }.execute()
            val root = response.body<JsonObject>()
            // Takes localId from the first entry of the users array. A missing key, or an empty
            // array, gives null.
            root["users"]
                ?.jsonArray
                ?.firstOrNull()
                ?.jsonObject
                ?.get("localId")
                ?.jsonPrimitive
                ?.contentOrNull
        }.getOrNull()
    }

    // Reads "user_id" (or "sub") from the token's payload segment.
    private fun extractUidFromIdToken(authToken: String): String? {
        return runCatching {
            val parts = authToken.split(".")
            // For "h.p.s", parts[1] is "p". A string with no dot returns null straight from the
            // function.
            if (parts.size < 2) return null
            // Java's URL-safe decoder does not require '=' padding, so unpadded token segments
            // decode. Malformed input throws, and runCatching turns that into null.
            val payload = Base64.getUrlDecoder().decode(parts[1]).decodeToString()
            val json = jsonConfig.parseToJsonElement(payload).jsonObject
            // user_id is preferred, and sub is used only when user_id is absent or not a
            // string-like primitive.
            json["user_id"]?.jsonPrimitive?.contentOrNull ?: json["sub"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }
}
