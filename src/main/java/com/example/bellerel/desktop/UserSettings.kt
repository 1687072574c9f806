/*
 * Groups a user's role, school, login state and permissions into one record.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * When decoding, role and schoolId are required, and any other field that is missing takes its
 * default.
 */
@Serializable
data class UserSettings(
    val role: UserRole,
    val schoolId: String,
    val authToken: String = "",
    val isLoggedIn: Boolean = false,
    val email: String = "",
    val permissions: StaffPermissions = StaffPermissions(),
    val googleDriveAccess: Boolean = false
)
