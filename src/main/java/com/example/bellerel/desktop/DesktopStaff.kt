package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * DesktopStaff - Staff member profile together with its permissions
 */
@Serializable
data class DesktopStaff(
    val id: String? = null,
    val name: String? = null,
    val email: String? = null,
    val mobileNo: String? = null,
    val designation: String? = null,
    val qualification: String? = null,
    val joiningDate: String? = null,
    val dob: String? = null,
    val address: String? = null,
    val role: String? = "Staff",
    val profileImageId: String? = null,
    val permissions: StaffPermissions = StaffPermissions()
)
