/*
 * Sends bulk parent messages through the WhatsApp Cloud API, or hands them to the wa.me deep-link
 * sender, based on the school's settings node. desktopSendMessagesForSchool reads the channel type
 * first. Only for whatsapp_api does it load the API config and run desktopSendViaWhatsAppApi. That
 * sender loops over students, normalizes each number, and posts one template or text payload per
 * recipient through sendOneWhatsAppCloudMessage. Non-2xx answers are classified by
 * isTemplateRequiredError, which aborts the whole batch, or by friendlyWaApiError, which fails one
 * recipient. All requests go through the shared httpClient, and error bodies are parsed with
 * jsonConfig.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// ---------------------------------------------------------------------------
// WhatsApp Cloud API (Meta) — desktop bulk sender
//
// Reads settings from the school's Firebase RTDB node:
//   settings/message_type_string  = "whatsapp" | "sms" | "whatsapp_api"
//   settings/wa_api_phone_number_id
//   settings/wa_api_access_token
//   settings/wa_api_base_url            (optional, defaults to Graph v21.0)
//   settings/wa_api_template_name
//   settings/wa_api_template_language
// ---------------------------------------------------------------------------

const val KEY_MESSAGE_TYPE = "message_type_string"
/**
 * Accepted values of message_type_string; only VALUE_TYPE_WHATSAPP_API selects the Cloud API path
 * in desktopSendMessagesForSchool, and VALUE_TYPE_WHATSAPP is the fallback whenever the setting
 * cannot be read.
 */
const val VALUE_TYPE_WHATSAPP = "whatsapp"
const val VALUE_TYPE_SMS = "sms"
const val VALUE_TYPE_WHATSAPP_API = "whatsapp_api"

/**
 * Keys read from the same settings object as KEY_MESSAGE_TYPE, each mapped to one
 * WhatsAppApiConfig field by loadWhatsAppApiConfig.
 */
const val KEY_WA_API_PHONE_NUMBER_ID  = "wa_api_phone_number_id"
const val KEY_WA_API_ACCESS_TOKEN     = "wa_api_access_token"
const val KEY_WA_API_BASE_URL         = "wa_api_base_url"
const val KEY_WA_API_TEMPLATE_NAME    = "wa_api_template_name"
const val KEY_WA_API_TEMPLATE_LANGUAGE = "wa_api_template_language"

/**
 * Used when wa_api_base_url is absent, JSON null or blank.
 */
const val DEFAULT_WA_API_BASE_URL = "https://graph.facebook.com/v21.0"

/** Load `settings/message_type_string` from the active school's Firebase node. */
suspend fun loadMessageChannelType(schoolId: String, authToken: String): String {
    // Any failure, such as a network error, a body that is not an object, or a non-primitive value
    // making jsonPrimitive throw, yields "whatsapp", so an unreadable settings node routes sends
    // to the deep-link flow rather than the API.
    return try {
        val url = "$FIREBASE_BASE_URL/$schoolId/settings.json?auth=$authToken"
        val response = httpClient.get(url)
        val obj = response.body<JsonObject?>()
        // A missing key or JSON null gives contentOrNull null, so the default applies; e.g.
        // {"message_type_string":"sms"} returns "sms", while {} returns "whatsapp".
        obj?.get(KEY_MESSAGE_TYPE)?.jsonPrimitive?.contentOrNull ?: VALUE_TYPE_WHATSAPP
    } catch (_: Exception) {
        VALUE_TYPE_WHATSAPP
    }
}

/** Loads the WhatsApp Cloud API settings for [schoolId]; returns a default config on any error. */
suspend fun loadWhatsAppApiConfig(schoolId: String, authToken: String): WhatsAppApiConfig {
    // Fetches the same settings node again; missing ID, token or template keys become empty
    // strings, while a blank language falls back to "en".
    return try {
        val url  = "$FIREBASE_BASE_URL/$schoolId/settings.json?auth=$authToken"
        val response = httpClient.get(url)
        val obj  = response.body<JsonObject?>()
        WhatsAppApiConfig(
            phoneNumberId  = obj?.get(KEY_WA_API_PHONE_NUMBER_ID)?.jsonPrimitive?.contentOrNull ?: "",
            accessToken    = obj?.get(KEY_WA_API_ACCESS_TOKEN)?.jsonPrimitive?.contentOrNull ?: "",
            baseUrl        = obj?.get(KEY_WA_API_BASE_URL)?.jsonPrimitive?.contentOrNull
                             ?.takeIf { it.isNotBlank() } ?: DEFAULT_WA_API_BASE_URL,
            templateName   = obj?.get(KEY_WA_API_TEMPLATE_NAME)?.jsonPrimitive?.contentOrNull ?: "",
            templateLanguage = obj?.get(KEY_WA_API_TEMPLATE_LANGUAGE)?.jsonPrimitive?.contentOrNull
                               ?.takeIf { it.isNotBlank() } ?: "en"
        )
    } catch (_: Exception) {
        // Any exception discards partial values and returns the constructor defaults.
        WhatsAppApiConfig()
    }
}

/**
 * Quick credential check: GET `/<phone-id>?fields=display_phone_number,verified_name`
 * with the supplied token. Returns a short human message on success, or throws an
 * exception describing the API error.
 */
suspend fun testWhatsAppApiConnection(config: WhatsAppApiConfig): String {
    // Fails with IllegalStateException before any request is made.
    check(config.isReady()) { "Phone Number ID and Access Token are required." }
    val url = "${config.normalizedBase()}/${config.phoneNumberId}?fields=display_phone_number,verified_name"
    val response = httpClient.get(url) {
        // Meta's error body is read below, so a non-2xx answer must not throw first.
        expectSuccess = false
        header(HttpHeaders.Authorization, "Bearer ${config.accessToken}")
    }
    val text = response.bodyAsText()
    if (!response.status.isSuccess()) {
        // Surfaces Meta's message when the error body has one, e.g. "API error 100: ...",
        // otherwise "HTTP <status>".
        throw IllegalStateException(friendlyWaApiError(response.status.value, text))
    }
    // A 2xx body that is not a JSON object still counts as connected, and the fallback names only
    // the status code.
    return try {
        val obj = jsonConfig.parseToJsonElement(text).jsonObject
        val phone = obj["display_phone_number"]?.jsonPrimitive?.contentOrNull ?: ""
        val name  = obj["verified_name"]?.jsonPrimitive?.contentOrNull ?: ""
        // With name "Acme" and phone "123" this yields "Connected: Acme (123)"; blank fields are
        // simply left out.
        buildString {
            append("Connected")
            if (name.isNotBlank()) append(": $name")
            if (phone.isNotBlank()) append(" ($phone)")
        }
    } catch (_: Exception) {
        "Connected (HTTP ${response.status.value})"
    }
}

/**
 * Sends one WhatsApp Cloud API message per student using the personalized
 * body. Uses template parameters when a template name is configured,
 * otherwise sends plain text. A template-required error aborts the batch.
 */
suspend fun desktopSendViaWhatsAppApi(
    students: List<Student>,
    baseMessage: String,
    useIndiaCode: Boolean,
    schoolShortName: String,
    config: WhatsAppApiConfig,
    delayBetweenMs: Long = 250,
    onProgress: ((Int, Int) -> Unit)? = null
): DesktopMessageResult {
    // Without usable credentials nothing is sent: every student counts as failed, blank numbers
    // are reported as "Unknown", and any non-null srNo is listed.
    if (!config.isReady()) {
        return DesktopMessageResult(
            successCount = 0,
            failCount = students.size,
            nonWhatsappCount = 0,
            failedNumbers = students.map { (it.mobileNo ?: "").ifBlank { "Unknown" } },
            nonWhatsappNumbers = emptyList(),
            successfulSrNos = emptyList(),
            failedSrNos = students.mapNotNull { it.srNo }
        )
    }

    // Each student lands in exactly one of successCount, failCount or nonWhatsappCount (not
    // sendable), so their sum equals students.size in every returned result.
    var successCount = 0; var failCount = 0; var nonWhatsappCount = 0; var fatalError = false
    // failedList and nonWaList hold display numbers for the report; the SrNo lists hold only
    // non-blank srNo values.
    val failedList   = mutableListOf<String>()
    val nonWaList    = mutableListOf<String>()
    val successSrNos = mutableListOf<String>()
    val failedSrNos  = mutableListOf<String>()

    for ((i, student) in students.withIndex()) {
        if (fatalError) {
            failCount++
            failedList.add((student.mobileNo ?: "").ifBlank { "Unknown" })
            student.srNo?.takeIf { it.isNotBlank() }?.let { failedSrNos.add(it) }
            onProgress?.invoke(i + 1, students.size)
            continue
        }

        // The message is personalized before the phone check, so unsendable students still go
        // through personalization.
        val msg = personalizeWhatsAppMessage(baseMessage, student, schoolShortName)
        // E.g. "98765-43210" with useIndiaCode becomes "919876543210"; "12345" stays "12345" and
        // is counted as non-WhatsApp below.
        val phone = normalizeApiPhone(student.mobileNo, useIndiaCode)
        // When the raw number is blank the phone is also empty, so the report entry later falls
        // back to "Unknown".
        val originalNum = (student.mobileNo ?: "").trim().ifBlank { phone }
        val srNo = student.srNo ?: ""

        // Fewer than 10 digits, including empty, is treated as unsendable rather than failed, and
        // no request or delay follows.
        if (phone.length < 10) {
            nonWhatsappCount++
            nonWaList.add(originalNum.ifBlank { "Unknown" })
            onProgress?.invoke(i + 1, students.size)
            continue
        }
        try {
            // Returns normally only on a 2xx answer; every other outcome arrives here as an
            // exception.
            sendOneWhatsAppCloudMessage(config, phone, msg)
            successCount++
            if (srNo.isNotBlank()) successSrNos.add(srNo)
        } catch (e: WhatsAppTemplateRequiredException) {
            // A template-required answer would fail every later recipient too, so this student and
            // all remaining ones are marked failed, progress jumps to the total, and the exception
            // message goes into the result.
            failCount++
            failedList.add(originalNum)
            if (srNo.isNotBlank()) failedSrNos.add(srNo)
            fatalError = true
            for (j in (i + 1) until students.size) {
                failCount++
                failedList.add((students[j].mobileNo ?: "").ifBlank { "Unknown" })
                students[j].srNo?.takeIf { it.isNotBlank() }?.let { failedSrNos.add(it) }
            }
            onProgress?.invoke(students.size, students.size)
            return DesktopMessageResult(successCount, failCount, nonWhatsappCount, failedList, nonWaList, successSrNos, failedSrNos, e.message)
        } catch (_: Exception) {
            // Any other error fails only this recipient, and the loop continues with the next
            // student.
            failCount++
            failedList.add(originalNum)
            if (srNo.isNotBlank()) failedSrNos.add(srNo)
        }
        onProgress?.invoke(i + 1, students.size)
        // Throttles between requests; skipped after the last student so the call returns without a
        // trailing wait.
        if (i < students.lastIndex) delay(delayBetweenMs)
    }

    return DesktopMessageResult(successCount, failCount, nonWhatsappCount, failedList, nonWaList, successSrNos, failedSrNos)
}

// --- helpers ---------------------------------------------------------------

internal fun normalizeApiPhone(rawMobile: String?, useIndiaCode: Boolean): String {
    // Non-digits are dropped, so "+91 98765 43210" becomes "919876543210"; the 91 prefix is added
    // only when exactly 10 digits remain.
    val digits = (rawMobile ?: "").filter { it.isDigit() }
    if (digits.isEmpty()) return ""
    return when {
        useIndiaCode && digits.length == 10 -> "91$digits"
        else -> digits
    }
}

/**
 * Completes on a 2xx answer; otherwise it throws WhatsAppTemplateRequiredException for template or
 * session-window errors, and IllegalStateException with a readable message for anything else.
 */
private suspend fun sendOneWhatsAppCloudMessage(
    config: WhatsAppApiConfig,
    to: String,
    messageBody: String
) {
    // In template mode the whole personalized text becomes the single body parameter, capped at
    // 1000 characters; a blank body sends the template without components.
    val payload: JsonObject = if (config.hasTemplate()) {
        buildJsonObject {
            put("messaging_product", "whatsapp")
            put("recipient_type",    "individual")
            put("to",                to)
            put("type",              "template")
            putJsonObject("template") {
                put("name", config.templateName)
                putJsonObject("language") {
                    put("code", config.templateLanguage.ifBlank { "en" })
                }
                if (messageBody.isNotBlank()) {
                    putJsonArray("components") {
                        add(buildJsonObject {
                            put("type", "body")
                            putJsonArray("parameters") {
                                add(buildJsonObject {
                                    put("type",  "text")
                                    put("text",  messageBody.take(1000))
                                })
                            }
                        })
                    }
                }
            }
        }
    } else {
        buildJsonObject {
            put("messaging_product", "whatsapp")
            put("recipient_type",    "individual")
            put("to",                to)
            put("type",              "text")
            putJsonObject("text") {
                put("preview_url", false)
                // A blank body is replaced by a single space.
                put("body",        messageBody.ifBlank { " " })
            }
        }
    }

    val url = "${config.normalizedBase()}/${config.phoneNumberId}/messages"
    val response = httpClient.post(url) {
        // Needed so the error body can be read and classified instead of Ktor throwing first.
        expectSuccess = false
        header(HttpHeaders.Authorization, "Bearer ${config.accessToken}")
        contentType(ContentType.Application.Json)
        setBody(payload)
    }
    val text = response.bodyAsText()
    if (response.status.isSuccess()) return
    // Template detection runs before the generic error so that batch-aborting cases are not
    // reported as ordinary per-number failures.
    if (isTemplateRequiredError(response.status.value, text)) {
        throw WhatsAppTemplateRequiredException(
            "Template required for WhatsApp API. Configure an approved Meta template name in Message Settings."
        )
    }
    throw IllegalStateException(friendlyWaApiError(response.status.value, text))
}

/**
 * Case-insensitive substring match on the raw body; e.g. "(#131047) Re-engagement message"
 * matches, while an unrelated "Invalid parameter" does not.
 */
private fun isTemplateRequiredError(code: Int, payload: String): Boolean {
    val lc = payload.lowercase()
    // Matches error texts and codes that indicate a template message is needed.
    if ("template" in lc && ("required" in lc || "not exist" in lc)) return true
    // 131026 (message undeliverable) concerns one number only, so it fails that recipient alone.
    if ("131047" in lc || "re-engagement" in lc) return true
    if ("24 hour" in lc || "24-hour" in lc) return true
    return false
}

private fun friendlyWaApiError(code: Int, payload: String): String {
    // Try to surface Meta's human error message
    return try {
        val obj = jsonConfig.parseToJsonElement(payload).jsonObject
        val err = obj["error"]?.jsonObject
        val msg = err?.get("message")?.jsonPrimitive?.contentOrNull
        val subCode = err?.get("code")?.jsonPrimitive?.contentOrNull ?: code.toString()
        // E.g. status 400 with {"error":{"message":"Bad","code":100}} gives "API error 100: Bad";
        // an error object without a code falls back to the HTTP status, and a missing or blank
        // message gives "HTTP 400".
        if (msg != null && msg.isNotBlank()) "API error $subCode: $msg" else "HTTP $code"
    } catch (_: Exception) {
        "HTTP $code"
    }
}

/**
 * Public dispatcher. Reads the configured channel type for [schoolId]; if it's
 * `whatsapp_api`, sends via the Cloud API, otherwise uses the wa.me deep-link flow.
 */
suspend fun desktopSendMessagesForSchool(
    schoolId: String,
    authToken: String,
    students: List<Student>,
    baseMessage: String,
    useIndiaCode: Boolean,
    schoolShortName: String = "",
    onProgress: ((Int, Int) -> Unit)? = null
): DesktopMessageResult {
    // The channel is read fresh on each call; every value other than whatsapp_api, including sms
    // and the read-failure default, takes the deep-link path.
    val channel = loadMessageChannelType(schoolId, authToken)
    if (channel != VALUE_TYPE_WHATSAPP_API) {
        // The wa.me deep-link sender takes no progress callback.
        return desktopSendBulkMessages(students, baseMessage, useIndiaCode, schoolShortName)
    }
    // Uses the sender's default 250 ms spacing between messages.
    val cfg = loadWhatsAppApiConfig(schoolId, authToken)
    return desktopSendViaWhatsAppApi(
        students, baseMessage, useIndiaCode, schoolShortName, cfg, onProgress = onProgress
    )
}
