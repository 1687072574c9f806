/*
 * Holds a staff candidate's school id, name and permissions as one value.
 */
package com.example.bellerel.desktop

internal data class StaffCandidate(
    val schoolId: String,
    val name: String,
    val permissions: StaffPermissions,
)
