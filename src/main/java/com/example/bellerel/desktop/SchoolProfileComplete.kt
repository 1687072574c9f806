package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * True when the saved profile has what saveSchoolProfile insists on: name, PIN, admin mobile and
 * country. Throws when the profile can't be read.
 */
suspend fun isSchoolProfileComplete(schoolId: String, authToken: String): Boolean {
    val nodeId = resolveSchoolProfileNodeId(authToken, schoolId)
    val profile = httpClient.get("$FIREBASE_BASE_URL/$nodeId/school_profile.json?auth=$authToken")
        .body<FullSchoolProfile?>() ?: return false
    return profile.schoolName.isNotBlank() && profile.pinCode.isNotBlank() &&
        profile.adminMobileNo.isNotBlank() && profile.countryIso2.isNotBlank()
}
