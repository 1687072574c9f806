/*
 * Restores a saved session at startup. Settings load on the IO dispatcher. A valid session fills
 * the school, token, role, email and permissions states and opens the Dashboard; otherwise
 * settings are cleared and Login is shown.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startupSessionRestore(
	schoolId: MutableState<String>,
	authToken: MutableState<String>,
	selectedRole: MutableState<UserRole>,
	userEmail: MutableState<String>,
	staffPermissions: MutableState<StaffPermissions>,
	startupStatus: MutableState<String>,
	currentScreen: MutableState<Screen>,
	appReady: MutableState<Boolean>,
) {
	val saved = withContext(Dispatchers.IO) { loadSettings() }

	if (isLoggedInSessionValid(saved)) {
		schoolId.value = saved!!.schoolId
		authToken.value = saved.authToken
		selectedRole.value = saved.role
		userEmail.value = saved.email ?: ""
		staffPermissions.value = saved.permissions
		startupStatus.value = "Starting\u2026"
		currentScreen.value = Screen.Dashboard
	} else {
		clearSettings()
		currentScreen.value = Screen.Login
		// Only this path sets appReady; the Dashboard path leaves it unchanged.
		appReady.value = true
	}
}
