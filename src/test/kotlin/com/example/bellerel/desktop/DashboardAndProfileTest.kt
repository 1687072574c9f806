/*
 * Tests logout, the school profile save, the navigation guard, licence checks, the desktop update
 * policy and the theme setting. The backend tests sign in through BackendFixture. save wraps
 * saveSchoolProfile with fresh Compose states and returns the loading flag after the call, so a
 * test can check that the flag was cleared. The licence, update-policy and theme tests run on
 * in-memory values or on a fresh home folder from useFreshHome.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate

class DashboardAndProfileTest {
    /**
     * The padded name and lower-case ISO code are expected to be saved as "Sunrise School" and
     * "IN".
     */
    private val goodProfile = FullSchoolProfile(
        schoolName = " Sunrise School ", pinCode = "110001", adminMobileNo = "+91 98765-43210",
        countryIso2 = "in", countryName = "India", countryDialCode = "+91", profilePicDriveId = "logo-1"
    )

    /**
     * runBlocking waits for the save to end, so the returned loading value is the state after the
     * save.
     */
    private fun save(token: String, schoolId: String, profile: FullSchoolProfile, onDone: () -> Unit = {}): Boolean {
        val loading = mutableStateOf(false)
        runBlocking {
            saveSchoolProfile(token, schoolId, true, onDone, mutableStateOf(profile), loading,
                mutableStateOf(false), mutableStateOf(true))
        }
        return loading.value
    }

    @Test
    fun logoutClearsTheSavedSessionAndOpensLogin() {
        useFreshHome()
        saveSettings(UserSettings(UserRole.Staff, "school-1", "token-1", true, "t@example.com"))
        val token = mutableStateOf("token-1")
        val screen = mutableStateOf(Screen.Dashboard)
        logoutSession(mutableStateOf("school-1"), token, mutableStateOf(UserRole.Staff), mutableStateOf("t@example.com"),
            mutableStateOf(StaffPermissions(view_student = true)), mutableStateOf(false), screen)
        // Logout must delete the saved settings file, clear the token and switch to the Login
        // screen.
        assertNull(loadSettings())
        assertEquals("", token.value)
        assertEquals(Screen.Login, screen.value)
    }

    @Test
    fun savedProfileHasNoLicenceFieldsCompletesTheProfileAndGrantsNoLicence() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        runBlocking { assertFalse(isSchoolProfileComplete(admin.uid, admin.token)) }
        var completed = false
        assertFalse(save(admin.token, admin.uid, goodProfile) { completed = true })
        assertTrue(completed)
        runBlocking {
            assertTrue(isSchoolProfileComplete(admin.uid, admin.token))
            // The profile is read from uid/school_profile, not from the session base path.
            val node = httpClient.get("$FIREBASE_BASE_URL/${admin.uid}/school_profile.json?auth=${admin.token}").body<JsonObject>()
            assertEquals("Sunrise School", node["schoolName"]?.toString()?.trim('"'))
            assertEquals("IN", node["countryIso2"]?.toString()?.trim('"'))
            assertFalse("licenseStatus" in node || "licenseExpiry" in node)
            assertEquals("Sunrise School", loadCachedSchoolName(admin.uid))
            assertEquals(false, fetchSchoolLicenseStatus(admin.uid, admin.token))
            // A rejected token gives null, while this account without a licence gives false.
            assertEquals(null, fetchSchoolLicenseStatus(admin.uid, "not-a-token"))

            // The dashboard falls back to the allschool copy the save wrote.
            httpClient.delete("$FIREBASE_BASE_URL/${admin.uid}/school_profile.json?auth=${admin.token}")
            assertEquals("Sunrise School" to "logo-1", LoadSchoolProfile(admin.token, admin.uid).load())
        }
    }

    @Test
    fun anInvalidProfileIsNotSaved() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        var completed = false
        // Each of these values is rejected, so onDone never runs and the profile stays incomplete.
        save(admin.token, admin.uid, goodProfile.copy(pinCode = "12")) { completed = true }
        save(admin.token, admin.uid, goodProfile.copy(adminMobileNo = "12345")) { completed = true }
        save(admin.token, admin.uid, goodProfile.copy(countryIso2 = "1")) { completed = true }
        assertFalse(completed)
        runBlocking { assertFalse(isSchoolProfileComplete(admin.uid, admin.token)) }
    }

    @Test
    fun guardedNavigateEnforcesPermissionsLicenceAndTheMandatoryProfile() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        save(admin.token, admin.uid, goodProfile)
        val screen = mutableStateOf(Screen.Dashboard)
        // A non-null result means the move was refused and the screen left unchanged. A null
        // result means the screen switched to target.
        fun go(target: Screen, role: UserRole, perms: StaffPermissions = StaffPermissions(), mandatory: Boolean = false) =
            runBlocking { guardedNavigate(target, screen, role, perms, mandatory, admin.uid, admin.token) }

        // A staff member without view_student is refused. Settings is refused even with
        // view_student.
        assertNotNull(go(Screen.StudentList, UserRole.Staff))
        assertNotNull(go(Screen.Settings, UserRole.Staff, StaffPermissions(view_student = true)))
        assertEquals(Screen.Dashboard, screen.value)
        assertNull(go(Screen.StudentList, UserRole.Staff, StaffPermissions(view_student = true)))
        assertEquals(Screen.StudentList, screen.value)

        // Licence-gated: the stand-in holds no licence, so even the admin and a permitted staff member are refused.
        assertNotNull(go(Screen.NewsFeed, UserRole.Admin))
        assertNotNull(go(Screen.NewsFeed, UserRole.Staff, StaffPermissions(view_news_feed = true)))
        assertEquals(Screen.StudentList, screen.value)

        // With mandatory set, Dashboard is refused while SchoolProfile is allowed.
        assertNotNull(go(Screen.Dashboard, UserRole.Admin, mandatory = true))
        assertNull(go(Screen.SchoolProfile, UserRole.Admin, mandatory = true))
        assertEquals(Screen.SchoolProfile, screen.value)
    }

    @Test
    fun licenceNeedsActiveStatusAndAnExpiryNotPast() {
        val today = LocalDate.of(2030, 6, 1)
        fun profile(status: String, expiry: String) = buildJsonObject {
            put("licenseStatus", status)
            put("licenseExpiry", expiry)
        }
        // Every case here reads as inactive: no profile, no fields, an expiry of 31 May 2030
        // before today, a status of Expired, and an expiry written as yyyy-MM-dd.
        assertFalse(isLicenseActive(null, today))
        assertFalse(isLicenseActive(JsonObject(emptyMap()), today))
        assertFalse(isLicenseActive(profile("Active", "31-05-2030"), today))
        assertFalse(isLicenseActive(profile("Expired", "01-01-2031"), today))
        assertFalse(isLicenseActive(profile("Active", "2031-01-01"), today))
    }

    @Test
    fun aNewerVersionInTheDatabaseIsAnUpdate() = BackendFixture().use { backend ->
        val user = backend.signIn("admin@school.test")
        runBlocking {
            // Without an app_updates/desktop node, the check returns null.
            assertNull(runDesktopUpdateCheck(user.token, askedByUser = false))
            httpClient.put("$FIREBASE_BASE_URL/app_updates/desktop.json?auth=${user.token}") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("latestVersion", "1.2.0")
                    put("updateUrl", "${backend.server.baseUrl()}/setup-1.2.0.msi")
                })
            }
            val status = runDesktopUpdateCheck(user.token, askedByUser = false)!!
            assertTrue(status.isUpdateAvailable)
            assertFalse(status.isForceRequired)
            assertEquals("1.2.0", status.policy.latestVersion)
            // The node written above has no forceAfterDays, yet the policy reads 3.
            assertEquals(3, status.policy.forceAfterDays)
        }
    }

    @Test
    fun updateIsForcedBelowTheMinimumOrAfterTheGraceDays() {
        // One day is 86,400,000 ms, and the release falls on day 1000.
        val day = 24L * 60 * 60 * 1000
        val release = 1_000L * day
        val policy = DesktopUpdatePolicy("1.10.0", releaseTimestampMs = release, forceAfterDays = 3)
        // "1.10" equals "1.10.0", so no update is offered. "1.9.5" below is older than "1.10.0",
        // which shows that the parts are compared as numbers and not as text.
        assertFalse(desktopUpdateStatus(policy, "1.10", release).isUpdateAvailable)
        // Half a day after the release, all 3 grace days remain. At exactly 3 days, the update is
        // forced with 0 days left.
        val inGrace = desktopUpdateStatus(policy, "1.9.5", release + day / 2)
        assertTrue(inGrace.isUpdateAvailable)
        assertFalse(inGrace.isForceRequired)
        assertEquals(3, inGrace.daysRemainingInGrace)
        val late = desktopUpdateStatus(policy, "1.9.5", release + 3 * day)
        assertTrue(late.isForceRequired)
        assertEquals(0, late.daysRemainingInGrace)
        // Without a release time, being below minSupportedVersion alone forces the update, and no
        // grace days are reported.
        val belowMin = desktopUpdateStatus(policy.copy(releaseTimestampMs = null, minSupportedVersion = "1.9.6"), "1.9.5", release)
        assertTrue(belowMin.isForceRequired)
        assertNull(belowMin.daysRemainingInGrace)
    }

    @Test
    fun savedThemeIsTheOneLoaded() {
        useFreshHome()
        // A fresh home holds no saved theme, so the default is loaded.
        assertEquals(DEFAULT_THEME_HEX, loadDesktopTheme())
        saveDesktopTheme("#2E7D32")
        assertEquals("#2E7D32", loadDesktopTheme())
    }
}
