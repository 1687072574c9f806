package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure

import kotlinx.coroutines.CoroutineScope

/**
 * Saves one payslip, then refreshes the same state as saving a structure does. False when the
 * save failed: the dialog stays open for the caller to say so.
 */
internal suspend fun savePayslipAndReload(
    schoolId: String,
    authToken: String,
    slip: StaffPayslip,
    generateStaff: MutableState<DesktopStaff?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    staffList: MutableState<List<DesktopStaff>>,
    structures: MutableState<Map<String, StaffSalaryStructure>>,
    payslips: MutableState<Map<String, List<StaffPayslip>>>
): Boolean {
    // upsertPayslip catches its own failures and answers null; then generateStaff keeps its value
    // and the reload is skipped.
    SalaryDataSync.upsertPayslip(schoolId, authToken, slip) ?: return false
    generateStaff.value = null
    reloadStaffSalary(scope, schoolId, authToken, isLoading, staffList, structures, payslips)
    return true
}
