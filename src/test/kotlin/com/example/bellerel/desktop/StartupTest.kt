/*
 * Runs startupSessionRestore against the settings file, passing it mutableStateOf holders to fill,
 * and checks which screen it picks and what it copies from a saved session; the session-validity
 * rule and theme colour parsing are checked directly.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class StartupTest {
    /**
     * Each holder starts as before startup: empty session, Splash screen, not ready; restore
     * overwrites them.
     */
    private val schoolId = mutableStateOf("")
    private val authToken = mutableStateOf("")
    private val role = mutableStateOf(UserRole.Admin)
    private val email = mutableStateOf("")
    private val permissions = mutableStateOf(StaffPermissions())
    private val status = mutableStateOf("")
    private val screen = mutableStateOf(Screen.Splash)
    private val appReady = mutableStateOf(false)

    /**
     * Each test gets its own home folder, so a settings file one test saves never reaches the
     * next.
     */
    @BeforeEach
    fun freshHome() {
        useFreshHome()
    }

    private fun restore() = runBlocking {
        startupSessionRestore(schoolId, authToken, role, email, permissions, status, screen, appReady)
    }

    @Test
    fun savedSessionOpensDashboardAndNoneOpensLogin() {
        restore()
        assertEquals(Screen.Login, screen.value)
        assertTrue(appReady.value)

        val staff = StaffPermissions(view_student = true)
        saveSettings(UserSettings(UserRole.Staff, "school-1", "token-1", true, "t@example.com", staff))
        // Reset so this second restore starts from the same screen as a fresh launch.
        screen.value = Screen.Splash
        restore()
        assertEquals(Screen.Dashboard, screen.value)
        assertEquals("school-1", schoolId.value)
        assertEquals("token-1", authToken.value)
        assertEquals(UserRole.Staff, role.value)
        assertEquals(staff, permissions.value)
    }

    @Test
    fun loggedOutSessionIsClearedAndGoesToLogin() {
        // A saved session with isLoggedIn false is not restored, and restore deletes the file, so
        // loadSettings gives null afterwards.
        saveSettings(UserSettings(UserRole.Admin, "school-1", "token-1", isLoggedIn = false))
        restore()
        assertEquals(Screen.Login, screen.value)
        assertNull(loadSettings())
    }

    @Test
    fun sessionValidityNeedsLoginSchoolAndToken() {
        assertFalse(isLoggedInSessionValid(null))
        assertFalse(isLoggedInSessionValid(UserSettings(UserRole.Admin, "s", "t", isLoggedIn = false)))
        // One space fails too, because the check is isNotBlank.
        assertFalse(isLoggedInSessionValid(UserSettings(UserRole.Admin, " ", "t", isLoggedIn = true)))
        assertFalse(isLoggedInSessionValid(UserSettings(UserRole.Admin, "s", "", isLoggedIn = true)))
        assertTrue(isLoggedInSessionValid(UserSettings(UserRole.Admin, "s", "t", isLoggedIn = true)))
    }

    @Test
    fun themeColourParsesHexAndFallsBack() {
        // "#2E7D32" gets alpha 0xFF; eight digits, here without "#", are read alpha first (0x80);
        // unparsable text falls back to 0xFF1565C0.
        assertEquals(Color(0xFF2E7D32), parseThemeColor("#2E7D32"))
        assertEquals(Color(0x802E7D32), parseThemeColor("802E7D32"))
        assertEquals(Color(0xFF1565C0), parseThemeColor("not a colour"))
    }
}
