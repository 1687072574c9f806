package com.example.bellerel.desktop

import androidx.compose.ui.awt.ComposeWindow
import io.ktor.server.netty.NettyApplicationEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun completeLogin(
    token: String,
    email: String,
    nextSchoolId: Ref.ObjectRef<String>,
    nextPermissions: Ref.ObjectRef<StaffPermissions>,
    loginRole: UserRole,
    incomplete: Boolean,
    desktopWindow: ComposeWindow?,
    scope: CoroutineScope,
    authToken: androidx.compose.runtime.MutableState<String?>,
    userEmail: androidx.compose.runtime.MutableState<String>,
    schoolId: androidx.compose.runtime.MutableState<String>,
    staffPermissions: androidx.compose.runtime.MutableState<StaffPermissions>,
    mandatorySchoolProfile: androidx.compose.runtime.MutableState<Boolean>,
    currentScreen: androidx.compose.runtime.MutableState<Screen>,
    isLoginLoading: androidx.compose.runtime.MutableState<Boolean>,
    loginAttemptEpochMs: androidx.compose.runtime.MutableState<Long>,
    server: androidx.compose.runtime.MutableState<NettyApplicationEngine?>
): Job {
    authToken.value = token
    userEmail.value = email
    schoolId.value = nextSchoolId.element
    staffPermissions.value = nextPermissions.element
    if (loginRole == UserRole.Admin) {
        mandatorySchoolProfile.value = incomplete
        currentScreen.value = if (incomplete) Screen.SchoolProfile else Screen.Dashboard
    } else {
        mandatorySchoolProfile.value = false
        currentScreen.value = Screen.Dashboard
    }
    isLoginLoading.value = false
    loginAttemptEpochMs.value = 0L
    bringAppWindowToFront(desktopWindow)
    return scope.launch { runServer(server) }
}
