/*
 * Applies a successful sign-in to the shared Compose state. It stores the token, email, school id
 * and permissions, picks the first screen from the role, and clears the loading flag and attempt
 * timestamp. Only after that does it raise the desktop window and launch stopServerAfterDelay in
 * the given scope.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun completeLogin(
    authToken: String,
    userEmail: String,
    targetSchoolId: String,
    permissions: StaffPermissions,
    role: UserRole,
    needsProfileLock: Boolean,
    desktopWindow: ComposeWindow?,
    scope: CoroutineScope,
    authTokenState: MutableState<String>,
    userEmailState: MutableState<String>,
    schoolIdState: MutableState<String>,
    staffPermissionsState: MutableState<StaffPermissions>,
    mandatorySchoolProfileState: MutableState<Boolean>,
    currentScreenState: MutableState<Screen>,
    isLoginLoadingState: MutableState<Boolean>,
    loginAttemptEpochMsState: MutableState<Long>,
    server: MutableState<NettyApplicationEngine?>
): Job {
    authTokenState.value = authToken
    userEmailState.value = userEmail
    schoolIdState.value = targetSchoolId
    staffPermissionsState.value = permissions
    // Only admins can be held on the school profile. An Admin with needsProfileLock true lands on
    // SchoolProfile with the flag set, while every other role lands on Dashboard with the flag
    // cleared.
    if (role == UserRole.Admin) {
        mandatorySchoolProfileState.value = needsProfileLock
        currentScreenState.value = if (needsProfileLock) Screen.SchoolProfile else Screen.Dashboard
    } else {
        mandatorySchoolProfileState.value = false
        currentScreenState.value = Screen.Dashboard
    }
    isLoginLoadingState.value = false
    loginAttemptEpochMsState.value = 0L
    bringAppWindowToFront(desktopWindow)
    // The returned Job lets the caller cancel or await the stopServerAfterDelay coroutine.
    return scope.launch { stopServerAfterDelay(server) }
}
