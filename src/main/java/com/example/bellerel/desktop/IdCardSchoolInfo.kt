/*
 * Immutable holder of school text fields, each defaulting to an empty string, except logoDriveId,
 * which defaults to null.
 */
package com.example.bellerel.desktop

data class IdCardSchoolInfo(
    val schoolName: String = "",
    val address: String = "",
    val adminMobile: String = "",
    val logoDriveId: String? = null,
    val classLabel: String = "",
)
