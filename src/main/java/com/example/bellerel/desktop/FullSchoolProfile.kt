/*
 * Holds a school's profile as a serializable record; every field has a default, so decoding input
 * that lacks some keys still builds an instance.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * Only profilePicDriveId can be null; the other fields default to empty strings, except the two
 * license fields, which have preset values.
 */
@Serializable
data class FullSchoolProfile(
    val schoolName: String = "",
    val registrationNumber: String = "",
    val schoolType: String = "",
    val medium: String = "",
    val postalAddress: String = "",
    val pinCode: String = "",
    val adminMobileNo: String = "",
    val countryIso2: String = "",
    val countryName: String = "",
    val countryDialCode: String = "",
    val licenseStatus: String = "Active",
    val licenseExpiry: String = "01-01-2030",
    val profilePicDriveId: String? = null
)
