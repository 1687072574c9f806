/*
 * Routes an admin to the school profile screen when the profile is incomplete. It marks the app
 * ready once ObjectBox is ready and clears the mandatory flag for other roles. For an admin on the
 * Dashboard with school ID and token set, it checks the profile on the IO dispatcher and redirects
 * if the profile is incomplete.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun schoolProfileRouting(
	currentScreen: MutableState<Screen>,
	objectBoxReady: MutableState<Boolean>,
	appReady: MutableState<Boolean>,
	selectedRole: MutableState<UserRole>,
	mandatorySchoolProfile: MutableState<Boolean>,
	schoolIdState: MutableState<String>,
	authTokenState: MutableState<String>,
	startupStatus: MutableState<String>,
) {
	// On Login and Splash nothing is changed, not even appReady.
	if (currentScreen.value == Screen.Login || currentScreen.value == Screen.Splash) {
		return
	}

	if (objectBoxReady.value) {
		appReady.value = true
	}

	if (selectedRole.value != UserRole.Admin) {
		mandatorySchoolProfile.value = false
		return
	}

	val schoolId = schoolIdState.value
	val authToken = authTokenState.value
	if (schoolId.isBlank() || authToken.isBlank()) {
		return
	}

	if (currentScreen.value != Screen.Dashboard) {
		return
	}

	// Here the admin is on the Dashboard but ObjectBox is not ready, so only the status text is
	// set and the profile is not checked.
	if (!objectBoxReady.value) {
		startupStatus.value = "Starting…"
		return
	}

	// A failed lookup counts as a complete profile.
	val profileComplete = withContext(Dispatchers.IO) {
		runCatching {
			isSchoolProfileComplete(schoolIdState.value, authTokenState.value)
		}.getOrDefault(true)
	}

	if (profileComplete) {
		mandatorySchoolProfile.value = false
	} else {
		mandatorySchoolProfile.value = true
		currentScreen.value = Screen.SchoolProfile
	}
}
