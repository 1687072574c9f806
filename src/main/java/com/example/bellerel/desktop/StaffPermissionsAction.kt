package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/**
 * Opens the permissions dialog for this staff member.
 */
internal class StaffPermissionsAction(
    private val staff: DesktopStaff,
    private val selectedStaffForPerms: MutableState<DesktopStaff?>,
) : () -> Unit {
    override fun invoke() {
        selectedStaffForPerms.value = staff
    }
}
