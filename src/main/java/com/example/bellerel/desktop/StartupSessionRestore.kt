package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startupSessionRestore(
	schoolIdDelegate: MutableState<String>,
	authTokenDelegate: MutableState<String>,
	selectedRoleDelegate: MutableState<UserRole>,
	userEmailDelegate: MutableState<String>,
	staffPermissionsDelegate: MutableState<StaffPermissions>,
	startupStatusDelegate: MutableState<String>,
	currentScreenDelegate: MutableState<Screen>,
	appReadyDelegate: MutableState<Boolean>,
) {
	// Settings are loaded on the IO dispatcher so the caller's thread is not blocked by disk
	// access.
	val saved = withContext(Dispatchers.IO) { loadSettings() }

	if (isLoggedInSessionValid(saved)) {
		schoolIdDelegate.value = saved!!.schoolId
		authTokenDelegate.value = saved.authToken
		selectedRoleDelegate.value = saved.role
		userEmailDelegate.value = saved.email ?: ""
		staffPermissionsDelegate.value = saved.permissions
		startupStatusDelegate.value = "Starting\u2026"
		// appReady is left unchanged on this path, unlike the Login path below.
		currentScreenDelegate.value = Screen.Dashboard
	} else {
		// Invalid or missing saved settings are cleared before routing to Login.
		clearSettings()
		currentScreenDelegate.value = Screen.Login
		appReadyDelegate.value = true
	}
}
