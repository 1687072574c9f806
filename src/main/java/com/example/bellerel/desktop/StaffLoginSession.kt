/*
 * Pairs a school id with staff permissions as an immutable value type.
 */
package com.example.bellerel.desktop

data class StaffLoginSession(
    val schoolId: String,
    val permissions: StaffPermissions,
)
