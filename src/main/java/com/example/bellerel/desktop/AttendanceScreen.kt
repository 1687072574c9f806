/*
 * Shows the four attendance tabs in a TabRow and composes only the selected tab's content below
 * it. Each tab gets the same school id, token and role.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The tabs of the Attendance screen, in the order shown. */
internal enum class AttendanceTab(val title: String) {
    /**
     * Declaration order sets both the order of the tabs and the index TabRow highlights, because
     * that index is the ordinal.
     */
    ByRegister("By Register"),
    StaffRegister("Staff Register"),
    ByFace("By Face"),
    StaffFace("Staff Face"),
}

/** Attendance: one tab at a time, each with its own loaders. */
@Composable
internal fun AttendanceScreen(schoolId: String, authToken: String, userRole: UserRole, onBack: () -> Unit) {
    val selectedTab = remember { mutableStateOf(AttendanceTab.ByRegister) }
    ScreenFrame("Attendance", onBack) {
        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
            AttendanceTab.entries.forEach { tab ->
                Tab(selected = selectedTab.value == tab, onClick = { selectedTab.value = tab }, text = { Text(tab.title) })
            }
        }
        Spacer(Modifier.height(12.dp))
        // Switching tabs removes the old tab from composition, so anything that tab remembered is
        // lost.
        when (selectedTab.value) {
            AttendanceTab.ByRegister -> ByRegisterTab(schoolId, authToken, userRole)
            AttendanceTab.StaffRegister -> StaffRegisterTab(schoolId, authToken, userRole)
            AttendanceTab.ByFace -> ByFaceTab(schoolId, authToken, userRole)
            AttendanceTab.StaffFace -> StaffFaceTab(schoolId, authToken, userRole)
        }
    }
}
