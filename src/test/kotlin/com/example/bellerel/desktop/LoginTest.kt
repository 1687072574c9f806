/*
 * Drives the desktop Google sign-in end to end against the local backend fixture and checks where
 * each outcome leaves the app. Each test hands the same mutable states to startGoogleSignIn or
 * loginPageHtml. Those calls write the role, token, school, permissions, target screen and loading
 * flag into the states. The assertions then read those states and the settings saved on disk.
 * browserSignIn goes through the local callback server and the code exchange, while loginPage
 * skips the browser and hands loginPageHtml an id token from the fixture. stop has to run after
 * each test, because the callback server and the coroutine scope outlive the test body.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket

class LoginTest {
    /**
     * These are the states the sign-in code writes into. JUnit creates a new instance for each
     * test by default, so their values never carry over from one test to the next.
     */
    private val loading = mutableStateOf(false)
    private val attempt = mutableStateOf(0L)
    private val role = mutableStateOf(UserRole.Admin)
    private val token = mutableStateOf("")
    private val email = mutableStateOf("")
    private val schoolId = mutableStateOf("")
    private val permissions = mutableStateOf(StaffPermissions())
    private val mandatory = mutableStateOf(false)
    private val screen = mutableStateOf(Screen.Login)
    private val server = mutableStateOf<NettyApplicationEngine?>(null)
    /**
     * The sign-in code runs its background work in this scope. stop cancels it, so nothing it
     * launched keeps running into the next test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterEach
    fun stop() {
        // This is set only when startGoogleSignIn started a callback server. A zero grace period
        // and timeout stop it at once, which frees the port again.
        server.value?.stop(0, 0)
        scope.cancel()
        // The sign-in adopts the school's academic session in memory; later tests start without it.
        Class.forName("com.example.bellerel.desktop.SessionPathsKt").getDeclaredField("sessionOverride")
            .apply { isAccessible = true }.set(null, null)
    }

    /** The callback server takes a free port, so parallel runs don't meet on the default one. */
    private fun BackendFixture.useFreeRedirectPort() {
        // Port 0 makes the OS pick a free port. The socket is closed straight away so that the
        // sign-in's own server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // The leading newline keeps this entry from being joined to a last line that had no line
        // break.
        File(home, ".eschool_rpg_desktop.properties").appendText("\ngoogle.redirectUri=http://127.0.0.1:$port/oauth2callback\n")
    }

    /** What the browser does: the authorize page answered with this email, then every redirect. */
    private fun browserSignIn(mail: String): String = runBlocking {
        // This returns the authorize URL a browser would open. The sign-in is already in progress
        // at this point, so loading must be true.
        val url = startGoogleSignIn(loading, attempt, role, null, scope, token, email, schoolId, permissions, mandatory, screen, server)
        assertTrue(loading.value)
        // The stub authorize page picks the account from the email parameter. The text returned is
        // the page the local callback server answers with at the end.
        httpClient.get("$url&email=${mail.encodeURLParameter()}").bodyAsText()
    }

    private fun loginPage(backend: BackendFixture, mail: String): String = runBlocking {
        // The fixture issues an id token for the email, so this path needs no callback server and
        // no free redirect port.
        loginPageHtml(mail, backend.googleIdToken(mail), loading, attempt, role, null, scope, token, email, schoolId, permissions, mandatory, screen, server)
    }

    private fun putJson(path: String, auth: String, json: String) = runBlocking {
        httpClient.put("$FIREBASE_BASE_URL/$path.json?auth=$auth") {
            contentType(ContentType.Application.Json)
            // Parsing the text first sends it as a JSON value. The database then stores objects
            // and strings instead of one quoted string.
            setBody(jsonConfig.parseToJsonElement(json))
        }
    }

    @Test
    fun adminSignInSavesTheSessionAndRoutesByTheProfile() = BackendFixture().use { backend ->
        backend.useFreeRedirectPort()
        // The account exists already, so no referral is asked (that needs a screen).
        val admin = backend.signIn("admin@school.test")
        // These are stale settings from an earlier session. The school "old" must be replaced by
        // the new uid, while the Drive access flag must survive the sign-in.
        saveSettings(UserSettings(UserRole.Admin, "old", email = "admin@school.test", googleDriveAccess = true))

        assertTrue("Login Successful" in browserSignIn("admin@school.test"))
        // No school_profile exists yet for this admin, so the sign-in routes to the profile screen
        // and marks it as mandatory.
        assertEquals(Screen.SchoolProfile, screen.value)
        assertTrue(mandatory.value)
        assertFalse(loading.value)
        assertEquals(admin.uid, schoolId.value)
        val saved = loadSettings()!!
        assertEquals(admin.uid, saved.schoolId)
        assertTrue(saved.isLoggedIn && saved.googleDriveAccess)
        // The sign-in also records the role under users/<uid>, which is read back here with the
        // admin's own token.
        val node = runBlocking { httpClient.get("$FIREBASE_BASE_URL/users/${admin.uid}.json?auth=${admin.token}").body<JsonObject>() }
        assertEquals("Admin", node["role"]?.jsonPrimitive?.content)

        // Once a profile holds these four fields, the next login goes straight to the dashboard
        // and the profile is no longer mandatory.
        putJson("${admin.uid}/school_profile", admin.token,
            """{"schoolName":"Hill School","pinCode":"560001","adminMobileNo":"9876543210","countryIso2":"IN"}""")
        loginPage(backend, "admin@school.test")
        assertEquals(Screen.Dashboard, screen.value)
        assertFalse(mandatory.value)
    }

    @Test
    fun staffFoundByEmailGetsTheirSchoolAndPermissions() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        // This staff record links the email to the admin's school. Its permissions map becomes the
        // StaffPermissions flags checked below.
        putJson("staffs/st1", admin.token,
            """{"name":"Asha","email":"asha@school.test","schoolId":"${admin.uid}","permissions":{"view_student":true,"mark_attendance":true}}""")
        // The Staff role makes the login look the email up among staff records instead of treating
        // the account as a school admin.
        role.value = UserRole.Staff

        assertTrue("Login Successful" in loginPage(backend, "asha@school.test"))
        val granted = StaffPermissions(view_student = true, mark_attendance = true)
        assertEquals(Screen.Dashboard, screen.value)
        assertEquals(admin.uid, schoolId.value)
        assertEquals(granted, permissions.value)
        val saved = loadSettings()!!
        assertEquals(UserRole.Staff, saved.role)
        assertEquals(granted, saved.permissions)
    }

    @Test
    fun unknownStaffEmailIsRefusedAndSettingsCleared() = BackendFixture().use { backend ->
        saveSettings(UserSettings(UserRole.Staff, "school-1", "t", true, "x@school.test"))
        role.value = UserRole.Staff

        assertTrue("Staff login failed" in loginPage(backend, "nobody@school.test"))
        assertNull(loadSettings())
        assertEquals(Screen.Login, screen.value)
        assertFalse(loading.value)
    }

    @Test
    fun failedCodeExchangeExplainsItselfAndTheVerifierIsNotReused() = BackendFixture().use { backend ->
        backend.useFreeRedirectPort()
        runBlocking {
            val url = startGoogleSignIn(loading, attempt, role, null, scope, token, email, schoolId, permissions, mandatory, screen, server)
            // Swapping in a fresh verifier makes the code exchange fail, just as a wrong verifier
            // would.
            setPendingGoogleCodeVerifier(generateOAuthCodeVerifier())
            val page = httpClient.get("$url&email=a@school.test").bodyAsText()
            assertTrue("Invalid code verifier" in page && "sign in again" in page, page)
            assertFalse(loading.value)
            // The failed attempt leaves no verifier pending, so any later callback is turned away
            // instead of being retried with the old one.
            assertTrue("OAuth session expired" in httpClient.get("$GOOGLE_REDIRECT_URI?code=again").bodyAsText())
        }
    }

    @Test
    fun pkceChallengeIsTheVerifiersS256() {
        // base64url(sha256) without padding, worked out with Python's hashlib.
        assertEquals("QslbfdlvHWPXV9ML6wfK9DakhhUYeIAhq-DlBLqkdEA", generateOAuthCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU3p1r0wW1gFWFOEjXk"))
        val verifier = generateOAuthCodeVerifier()
        // The verifier must be 43 to 128 characters long and use only letters, digits and -._~.
        // Two calls must not return the same value.
        assertTrue(verifier.length in 43..128 && verifier.all { it.isLetterOrDigit() || it in "-._~" })
        assertTrue(verifier != generateOAuthCodeVerifier())
    }

    @Test
    fun staffLookupFallsBackToTheWholeListAndAsksWhichSchool() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        // Both matching records store the email in a different case from the query, and s3 has
        // another address. Only a case-insensitive comparison finds s1 and s2.
        putJson("staffs", admin.token, """{
            "s1":{"name":"Ravi","email":"Ravi@School.test","schoolId":"school-a","permissions":{"view_student":true}},
            "s2":{"name":"Ravi K","email":"RAVI@school.test","schoolId":"school-b","permissions":{"bulk_message":true}},
            "s3":{"name":"Meena","email":"meena@school.test","schoolId":"school-c"}}""")
        // Only school-a has a name, so school-b is offered under its id.
        putJson("school-a/school_profile/schoolName", admin.token, "\"Hill School\"")
        runBlocking {
            var offered = emptyList<String>()
            val session = resolveStaffLoginSessionByEmail("ravi@SCHOOL.test", admin.token) { choices ->
                offered = choices.map { it.toString() }
                // Picking the last choice must return that school and only that record's
                // permissions.
                choices.last()
            }
            assertEquals(listOf("Hill School (Ravi)", "school-b (Ravi K)"), offered)
            assertEquals(StaffLoginSession("school-b", StaffPermissions(bulk_message = true)), session)
            // A chooser that returns null gives no session at all.
            assertNull(resolveStaffLoginSessionByEmail("ravi@SCHOOL.test", admin.token) { null })
        }
    }
}
