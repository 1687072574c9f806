/*
 * Builds the desktop window's root content. It keeps the app's session, navigation and theme
 * values in remembered Compose state and hands every holder, along with the caller's server slot
 * and coroutine scope, to DesktopWindowBody inside a MaterialTheme. The theme colour is recomputed
 * only when the stored hex string changes.
 */
package com.example.bellerel.desktop

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type, so an instance can be passed directly as a window's
 * content. The server state and scope come from the caller and are shared with it.
 */
internal class DesktopWindowContent(
    private val serverState: MutableState<NettyApplicationEngine?>,
    private val scope: CoroutineScope
) : @Composable (FrameWindowScope) -> Unit {
    @Composable
    override fun invoke(windowScope: FrameWindowScope) {
        val desktopWindow = windowScope.window
        // Each holder is remembered, so it survives recomposition but is recreated if this content
        // leaves the composition. DesktopWindowBody reads and writes these holders.
        val currentScreen = remember { mutableStateOf(Screen.Splash) }
        val startupStatus = remember { mutableStateOf("Starting…") }
        // Readiness is sampled once, at first composition. Later changes arrive only through
        // writes to this state.
        val objectBoxReady = remember { mutableStateOf(ObjectBox.isReady()) }
        val appReady = remember { mutableStateOf(false) }
        val schoolId = remember { mutableStateOf("") }
        val authToken = remember { mutableStateOf("") }
        val selectedRole = remember { mutableStateOf(UserRole.Admin) }
        val userEmail = remember { mutableStateOf("") }
        val staffPermissions = remember { mutableStateOf(StaffPermissions()) }
        val isLoginLoading = remember { mutableStateOf(false) }
        val loginAttemptEpochMs = remember { mutableStateOf(0L) }
        val mandatorySchoolProfile = remember { mutableStateOf(false) }
        val selectedThemeHex = remember { mutableStateOf(loadDesktopTheme()) }
        val desktopUpdateCheckTick = remember { mutableStateOf(0) }
        // Keyed on the hex string, so parseThemeColor runs again only when selectedThemeHex
        // changes.
        val selectedThemeColor = remember(selectedThemeHex.value) {
            parseThemeColor(selectedThemeHex.value)
        }
        // The palette is keyed on the parsed colour. That one colour fills primary, primaryVariant
        // and secondary, and the other lightColors slots keep their defaults.
        val appColors = remember(selectedThemeColor) {
            lightColors(
                primary = selectedThemeColor,
                primaryVariant = selectedThemeColor,
                secondary = selectedThemeColor
            )
        }
        MaterialTheme(colors = appColors) {
            DesktopWindowBody(
                objectBoxReady = objectBoxReady,
                schoolId = schoolId,
                authToken = authToken,
                selectedRole = selectedRole,
                userEmail = userEmail,
                staffPermissions = staffPermissions,
                startupStatus = startupStatus,
                currentScreen = currentScreen,
                appReady = appReady,
                isLoginLoading = isLoginLoading,
                loginAttemptEpochMs = loginAttemptEpochMs,
                serverState = serverState,
                mandatorySchoolProfile = mandatorySchoolProfile,
                desktopWindow = desktopWindow,
                scope = scope,
                selectedThemeColor = selectedThemeColor,
                selectedThemeHex = selectedThemeHex,
                desktopUpdateCheckTick = desktopUpdateCheckTick
            )
        }
    }
}
