package com.example.bellerel.desktop

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The fields the school edits, as a PATCH body. The licence fields are never part of it: they are
 * the licence server's to write. A removed image deletes profilePicDriveId.
 */
fun buildSchoolProfilePatchPayload(profile: FullSchoolProfile, nodeId: String, imageRemoved: Boolean): JsonObject =
    buildJsonObject {
        put("schoolId", nodeId)
        put("schoolName", profile.schoolName)
        put("registrationNumber", profile.registrationNumber)
        put("schoolType", profile.schoolType)
        put("medium", profile.medium)
        put("postalAddress", profile.postalAddress)
        put("pinCode", profile.pinCode)
        put("adminMobileNo", profile.adminMobileNo)
        put("countryIso2", profile.countryIso2)
        put("countryName", profile.countryName)
        put("countryDialCode", profile.countryDialCode)
        val picId = profile.profilePicDriveId?.trim().orEmpty()
        when {
            imageRemoved -> put("profilePicDriveId", JsonNull)
            picId.isNotEmpty() -> put("profilePicDriveId", picId)
        }
    }

/** (schoolName, profilePicDriveId) of a school_profile node; null when it has no school name. */
fun parseProfile(element: JsonElement?): Pair<String, String>? {
    val profile = element as? JsonObject ?: return null
    val name = (profile["schoolName"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
    if (name.isEmpty()) return null
    val picId = (profile["profilePicDriveId"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
    return name to picId
}
