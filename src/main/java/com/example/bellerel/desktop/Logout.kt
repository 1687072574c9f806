package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/** Ends the session: the saved settings are cleared, the session states reset, and Login opens. */
internal fun logoutSession(
    schoolId: MutableState<String>,
    authToken: MutableState<String>,
    selectedRole: MutableState<UserRole>,
    userEmail: MutableState<String>,
    staffPermissions: MutableState<StaffPermissions>,
    mandatorySchoolProfile: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
) {
    clearSettings()
    schoolId.value = ""
    authToken.value = ""
    selectedRole.value = UserRole.Admin
    userEmail.value = ""
    staffPermissions.value = StaffPermissions()
    mandatorySchoolProfile.value = false
    currentScreen.value = Screen.Login
}
