package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A staff card's edit or delete: given the edited member it saves it, given null it deletes the
 * card's member; then the list is reloaded.
 */
internal class StaffCardAction(
    private val scope: CoroutineScope,
    private val staff: DesktopStaff,
    private val authToken: String?,
    private val schoolId: String?,
    private val isLoadingStaff: MutableState<Boolean>,
    private val staffList: MutableState<List<DesktopStaff>>,
) : (DesktopStaff?) -> Unit {
    override fun invoke(edited: DesktopStaff?) {
        val token = authToken ?: return
        val school = schoolId ?: return
        scope.launch {
            isLoadingStaff.value = true
            try {
                if (edited == null) deleteStaffMember(token, staff.id.orEmpty())
                else saveStaffMember(school, token, edited.copy(id = staff.id))
                staffList.value = loadSchoolStaff(school, token)
            } finally {
                isLoadingStaff.value = false
            }
        }
    }
}
