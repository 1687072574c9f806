/*
 * Renders one staff row of a lazy list: it picks the staff entry by index, builds its action and
 * permissions callbacks, and hands both to StaffCard. The MutableState holders pass straight into
 * those callbacks, so state they change lives with the caller.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class StaffListItemContent(
    private val items: List<DesktopStaff>,
    private val scope: CoroutineScope,
    private val authToken: String?,
    private val schoolId: String?,
    private val isLoadingStaff: MutableState<Boolean>,
    private val staffList: MutableState<List<DesktopStaff>>,
    private val selectedStaffForPerms: MutableState<DesktopStaff?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's item count must match items.
        val staff = items[index]

        // Callbacks are kept across recompositions until their inputs change
        val onAction = remember(scope, staff, authToken, schoolId) {
            StaffCardAction(
                scope = scope,
                staff = staff,
                authToken = authToken,
                schoolId = schoolId,
                isLoadingStaff = isLoadingStaff,
                staffList = staffList
            )
        }
        // Keyed only on staff, so a changed selectedStaffForPerms holder alone keeps the old
        // callback.
        val onPermissions = remember(staff) {
            StaffPermissionsAction(
                staff = staff,
                selectedStaffForPerms = selectedStaffForPerms
            )
        }

        StaffCard(
            staff = staff,
            onAction = onAction,
            onPermissions = onPermissions
        )
    }
}
