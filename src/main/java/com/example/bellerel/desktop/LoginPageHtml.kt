/*
 * Handles the browser callback of a desktop sign-in and returns the HTML page the browser shows.
 * It exchanges the ID token for a Firebase uid and token, then picks the school and permissions by
 * role. Next it writes the remote permission node and local settings, and hands everything to
 * completeLogin. Every path that returns a failure page first resets the loading state on the Main
 * dispatcher, so the login UI is not left waiting. Compose state is only touched inside
 * withContext(Dispatchers.Main) blocks.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The success page is built only after completeLogin has run. The two early returns and the catch
 * produce failure pages instead.
 */
internal suspend fun loginPageHtml(
    email: String,
    idToken: String,
    isLoginLoading: MutableState<Boolean>,
    loginAttemptEpochMs: MutableState<Long>,
    selectedRole: MutableState<UserRole>,
    desktopWindow: ComposeWindow?,
    scope: CoroutineScope,
    authToken: MutableState<String>,
    userEmail: MutableState<String>,
    schoolId: MutableState<String>,
    staffPermissions: MutableState<StaffPermissions>,
    mandatorySchoolProfile: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
    server: MutableState<NettyApplicationEngine?>
): String {
    return try {
        println("Login attempt started for email: $email")
        // A null result ends the attempt before any settings or remote data are written.
        val auth = fetchFirebaseLocalIdAndToken(idToken)
        if (auth == null) {
            println("Firebase Authentication Failed or Timed Out")
            withContext(Dispatchers.Main) { resetLoginState(isLoginLoading, loginAttemptEpochMs) }
            return oauthCallbackPageHtml(
                success = false,
                title = "Sign-in incomplete",
                message = "Firebase sign-in failed. Set ESCHOOL_FIREBASE_API_KEY or firebase.apiKey in ~/.eschool_rpg_desktop.properties (or desktop/local.properties), then try again."
            )
        }
        val authUid = auth.uid
        val token = auth.token
        val role = selectedRole.value
        val previousEmail = loadSettings()?.email?.trim().orEmpty()
        if (previousEmail.isNotBlank() && !previousEmail.equals(email, ignoreCase = true)) {
            DesktopGoogleDriveService.revokeDriveAccess(previousEmail)
            updateGoogleDriveAccess(false)
        }
        // Both branches assign these vals once, so the later steps see a single school id and
        // permission set.
        val targetSchoolId: String
        val targetPermissions: StaffPermissions
        // Any role other than Staff takes the admin branch.
        if (role == UserRole.Staff) {
            // A null session means the email is on no school's staff list. Settings are then
            // cleared, so no earlier login stays stored.
            val staffSession = resolveStaffLoginSessionByEmail(email, token)
            if (staffSession == null) {
                println("Staff login denied: email not registered in staffs for any school.")
                clearSettings()
                withContext(Dispatchers.Main) { resetLoginState(isLoginLoading, loginAttemptEpochMs) }
                return oauthCallbackPageHtml(
                    success = false,
                    title = "Staff login failed",
                    message = "This email is not registered as staff for any school."
                )
            }
            targetSchoolId = staffSession.schoolId
            targetPermissions = staffSession.permissions
            // The permission node is written before the settings are saved. If the write throws,
            // nothing is saved and the catch reports the error.
            writeUserPermissionsNode(authUid, targetSchoolId, UserRole.Staff, targetPermissions, token)
            saveSettings(
                UserSettings(
                    role = UserRole.Staff,
                    schoolId = targetSchoolId,
                    authToken = token,
                    isLoggedIn = true,
                    email = email,
                    permissions = targetPermissions,
                    googleDriveAccess = isGoogleDriveAccessEnabled()
                )
            )
        } else {
            // Admins use their own auth uid as the school id
            targetSchoolId = authUid
            // Admins keep default permissions in state, but the remote node gets null permissions.
            targetPermissions = StaffPermissions()
            writeUserPermissionsNode(authUid, targetSchoolId, UserRole.Admin, null, token)
            saveSettings(
                UserSettings(
                    role = UserRole.Admin,
                    schoolId = targetSchoolId,
                    authToken = token,
                    isLoggedIn = true,
                    email = email,
                    permissions = StaffPermissions(),
                    googleDriveAccess = isGoogleDriveAccessEnabled()
                )
            )
            // The referral prompt is shown only to new accounts, on Main because it is UI. A blank
            // code skips the claim. Whatever claimAdminReferralDesktop returns is shown as the
            // result.
            if (auth.isNewUser) {
                val referralCode = withContext(Dispatchers.Main) { promptReferralCode() }
                if (referralCode.isNotBlank()) {
                    val referralError = claimAdminReferralDesktop(token, referralCode)
                    withContext(Dispatchers.Main) { showReferralResult(referralError) }
                }
            }
        }
        // Any failure of the session sync is swallowed, so it never blocks the login.
        runCatching { syncAcademicSessionFromSchoolProfile(targetSchoolId, token) }
        // Only Admin can be profile-locked. A role that is neither Staff nor Admin takes the admin
        // branch above but gets false here. If the completeness check throws, isNewUser decides:
        // new admins are locked, returning ones are not.
        val needsProfileLock = if (role == UserRole.Admin) {
            try {
                !isSchoolProfileComplete(targetSchoolId, token)
            } catch (exception: Exception) {
                exception.printStackTrace()
                auth.isNewUser
            }
        } else {
            false
        }
        // completeLogin receives the MutableStates and writes them, so it runs on Main.
        withContext(Dispatchers.Main) {
            completeLogin(
                authToken = token,
                userEmail = email,
                targetSchoolId = targetSchoolId,
                permissions = targetPermissions,
                role = role,
                needsProfileLock = needsProfileLock,
                desktopWindow = desktopWindow,
                scope = scope,
                authTokenState = authToken,
                userEmailState = userEmail,
                schoolIdState = schoolId,
                staffPermissionsState = staffPermissions,
                mandatorySchoolProfileState = mandatorySchoolProfile,
                currentScreenState = currentScreen,
                isLoginLoadingState = isLoginLoading,
                loginAttemptEpochMsState = loginAttemptEpochMs,
                server = server
            )
        }
        oauthCallbackPageHtml(
            success = true,
            title = "Login Successful!",
            message = "You have been authenticated. Return to SchoolSathi Pro — the app should open the dashboard."
        )
    } catch (e: Exception) {
        // This catches exceptions from any step, including completeLogin. The message is cut to
        // 500 characters, and "Unknown error" is used when it is null.
        e.printStackTrace()
        withContext(Dispatchers.Main) { resetLoginState(isLoginLoading, loginAttemptEpochMs) }
        oauthCallbackPageHtml(
            success = false,
            title = "Login error",
            message = e.message?.take(500) ?: "Unknown error"
        )
    }
}
