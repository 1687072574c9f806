package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun schoolProfileRouting(
	currentScreenDelegate: MutableState<Screen>,
	objectBoxReadyDelegate: MutableState<Boolean>,
	appReadyDelegate: MutableState<Boolean>,
	selectedRoleDelegate: MutableState<UserRole>,
	mandatorySchoolProfileDelegate: MutableState<Boolean>,
	schoolIdDelegate: MutableState<String>,
	authTokenDelegate: MutableState<String>,
	startupStatusDelegate: MutableState<String>,
) {
	// The Login and Splash screens are never rerouted from here.
	if (currentScreenDelegate.value == Screen.Login || currentScreenDelegate.value == Screen.Splash) {
		return
	}

	// Runs before the role check so non-admin users also become ready.
	if (objectBoxReadyDelegate.value) {
		appReadyDelegate.value = true
	}

	// Only Admin users can be sent to the mandatory school profile screen.
	if (selectedRoleDelegate.value != UserRole.Admin) {
		mandatorySchoolProfileDelegate.value = false
		return
	}

	val schoolId = schoolIdDelegate.value
	val authToken = authTokenDelegate.value
	if (schoolId.isBlank() || authToken.isBlank()) {
		return
	}

	if (currentScreenDelegate.value != Screen.Dashboard) {
		return
	}

	// Without ObjectBox the profile is not checked; routing waits with a starting status.
	if (!objectBoxReadyDelegate.value) {
		startupStatusDelegate.value = "Starting…"
		return
	}

	// A failed lookup counts as a complete profile.
	val profileComplete = withContext(Dispatchers.IO) {
		runCatching {
			isSchoolProfileComplete(schoolIdDelegate.value, authTokenDelegate.value)
		}.getOrDefault(true)
	}

	if (profileComplete) {
		mandatorySchoolProfileDelegate.value = false
	} else {
		// An incomplete profile forces the SchoolProfile screen.
		mandatorySchoolProfileDelegate.value = true
		currentScreenDelegate.value = Screen.SchoolProfile
	}
}
