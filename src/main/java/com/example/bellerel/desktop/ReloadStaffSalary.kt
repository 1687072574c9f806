package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the staff, their salary structures (by staff id) and payslips (grouped by staff id) on
 * scope; the spinner stops even when a read fails.
 */
internal fun reloadStaffSalary(
    scope: CoroutineScope,
    schoolId: String,
    authToken: String,
    isLoading: MutableState<Boolean>,
    staffList: MutableState<List<DesktopStaff>>,
    structures: MutableState<Map<String, StaffSalaryStructure>>,
    payslips: MutableState<Map<String, List<StaffPayslip>>>
) {
    scope.launch {
        isLoading.value = true
        try {
            staffList.value = loadSchoolStaff(schoolId, authToken)
            structures.value = SalaryDataSync.getAllStructures(schoolId, authToken).associateBy { it.staffId }
            payslips.value = SalaryDataSync.getAllPayslips(schoolId, authToken).groupBy { it.staffId }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isLoading.value = false
        }
    }
}
