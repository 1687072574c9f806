package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Records that the admin signed in with authToken was referred by the school whose id is code (an
 * admin's school id is their uid, as users/{uid} records it). Null when the claim is saved,
 * otherwise why it was not.
 */
internal suspend fun claimAdminReferralDesktop(authToken: String, code: String): String? {
    val referrer = code.trim()
    val uid = runCatching {
        val payload = java.util.Base64.getUrlDecoder().decode(authToken.split(".")[1]).decodeToString()
        jsonConfig.parseToJsonElement(payload).jsonObject["user_id"]?.jsonPrimitive?.contentOrNull
    }.getOrNull() ?: return "Not signed in."
    if (!referrer.matches(Regex("[A-Za-z0-9_-]+"))) return "Unknown referral code."
    if (referrer == uid) return "This is your own school's code."
    return try {
        val role = httpClient.get("$FIREBASE_BASE_URL/users/$referrer/role.json") {
            parameter("auth", authToken)
        }.body<JsonElement>()
        if (role != JsonPrimitive(UserRole.Admin.name)) return "Unknown referral code."
        httpClient.put("$FIREBASE_BASE_URL/referrals/$referrer/$uid.json") {
            parameter("auth", authToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("claimedAt", System.currentTimeMillis()) })
        }
        null
    } catch (e: Exception) {
        e.message ?: "Could not save the referral."
    }
}
