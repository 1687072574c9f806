/*
 * Builds the top bar title from the user role, the current screen and the school name; reading
 * schoolName.value inside Content makes the text recompose when that state changes.
 */
package com.example.bellerel.desktop

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class DashboardTitle(
    private val userRole: UserRole,
    private val currentScreen: Screen,
    private val schoolName: MutableState<String>
) {
    @Composable
    fun Content() {
        val roleLabel = if (userRole == UserRole.Admin) "Login as Admin" else "Login as Staff"
        // Other screens show their enum name split at each lowercase-then-uppercase pair, so a
        // name like FeeReport becomes Fee Report.
        val currentScreenTitle = when (currentScreen) {
            Screen.Reports -> "Attendance Report"
            Screen.MessageReport -> "Message History"
            else -> currentScreen.name.replace(Regex("([a-z])([A-Z])"), "$1 $2")
        }
        // Only Dashboard shows the app name and role.
        val baseTitle = if (currentScreen == Screen.Dashboard) {
            "SchoolSathi Pro | $roleLabel | ${schoolName.value}"
        } else {
            "$currentScreenTitle | ${schoolName.value}"
        }
        Text(baseTitle, color = Color.White, fontSize = 18.sp)
    }
}
