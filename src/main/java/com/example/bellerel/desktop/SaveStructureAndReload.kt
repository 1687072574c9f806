package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure

import kotlinx.coroutines.CoroutineScope

/**
 * Saves one salary structure, then refreshes the staff, structure and payslip state. False when
 * the save failed: the dialog stays open for the caller to say so.
 */
internal suspend fun saveStructureAndReload(
    schoolId: String,
    authToken: String,
    updated: StaffSalaryStructure,
    structureStaff: MutableState<DesktopStaff?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    staffList: MutableState<List<DesktopStaff>>,
    structures: MutableState<Map<String, StaffSalaryStructure>>,
    payslips: MutableState<Map<String, List<StaffPayslip>>>
): Boolean {
    // upsertStructure catches its own failures and answers false; then structureStaff keeps its
    // value and no reload runs.
    if (!SalaryDataSync.upsertStructure(schoolId, authToken, updated)) return false
    structureStaff.value = null
    reloadStaffSalary(scope, schoolId, authToken, isLoading, staffList, structures, payslips)
    return true
}
