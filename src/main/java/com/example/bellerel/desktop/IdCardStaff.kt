/*
 * Immutable staff record whose fields are all nullable and default to null.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each key as optional, so a
 * missing key decodes to null.
 */
@Serializable
data class IdCardStaff(
    val id: String? = null,
    val schoolId: String? = null,
    val name: String? = null,
    val mobileNo: String? = null,
    val designation: String? = null,
    val dob: String? = null,
    val address: String? = null,
    val profileImageId: String? = null,
)
