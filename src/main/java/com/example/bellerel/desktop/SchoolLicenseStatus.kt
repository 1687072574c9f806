package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val LICENSE_EXPIRY_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy")

/**
 * The licence as the school's profile node holds it: true only for licenseStatus "Active" with a
 * licenseExpiry (dd-MM-yyyy) not yet past; false when either field is missing or says otherwise
 * (FullSchoolProfile's defaults grant nothing here, the raw node is read); null when the node
 * can't be read.
 */
suspend fun fetchSchoolLicenseStatus(schoolId: String, authToken: String): Boolean? {
    val profile = runCatching {
        val nodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        httpClient.get("$FIREBASE_BASE_URL/$nodeId/school_profile.json?auth=$authToken").body<JsonObject?>()
    }.getOrElse { return null }
    return isLicenseActive(profile, LocalDate.now())
}

internal fun isLicenseActive(profile: JsonObject?, today: LocalDate): Boolean {
    val status = (profile?.get("licenseStatus") as? JsonPrimitive)?.contentOrNull?.trim()
    val expiryText = (profile?.get("licenseExpiry") as? JsonPrimitive)?.contentOrNull?.trim()
    if (status != "Active" || expiryText.isNullOrEmpty()) return false
    val expiry = runCatching { LocalDate.parse(expiryText, LICENSE_EXPIRY_FORMAT) }.getOrNull() ?: return false
    return !expiry.isBefore(today)
}
