/*
 * Tests the Settings switch for Google Drive access without a real browser. withBrowserAs swaps
 * the global openInBrowser hook for a function that acts on the sign-in page with java.net.http,
 * picking an email or cancelling and then calling the app's callback. It returns the callback page
 * along with the result. The tests check that page's text, the status message, the driveEnabled
 * state and the stored credential.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Runs [block] with a "browser" that signs in to the stand-in's Google page as [email] (or
 * cancels) and follows the redirect to the app's callback; returns the callback page.
 */
internal fun <T> withBrowserAs(email: String?, block: () -> T): Pair<T, String> {
    // Opening and closing a ServerSocket on port 0 picks a free local port for the app's callback
    // address.
    DesktopConfig.setProperty("google.redirectUri", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/oauth2callback")
    val client = HttpClient.newHttpClient()
    var page = ""
    val saved = openInBrowser
    // The authorize response is read without being followed, since a client from newHttpClient
    // does not follow redirects by default. Its Location is then fetched as the callback, and that
    // page's body is kept.
    openInBrowser = { uri ->
        val choice = if (email == null) "&cancel=1" else "&email=$email"
        val redirect = client.send(HttpRequest.newBuilder(URI("$uri$choice")).build(), HttpResponse.BodyHandlers.discarding())
        val callback = redirect.headers().firstValue("Location").get()
        page = client.send(HttpRequest.newBuilder(URI(callback)).build(), HttpResponse.BodyHandlers.ofString()).body()
    }
    // The finally block puts the old hook back even when block throws.
    try {
        return block() to page
    } finally {
        openInBrowser = saved
    }
}

class DriveAccessTest {
    /**
     * JUnit creates a new instance for each test by default, so each test starts with these states
     * false or empty.
     */
    private val isRequesting = mutableStateOf(false)
    private val status = mutableStateOf("")
    private val driveEnabled = mutableStateOf(false)

    private fun signedIn(backend: BackendFixture, email: String) {
        val admin = backend.signIn(email)
        saveSettings(UserSettings(UserRole.Admin, admin.uid, admin.token, true, email))
    }

    @Test
    fun theDriveSwitchGrantsThroughTheBrowserAndRevokes() = BackendFixture().use { backend ->
        signedIn(backend, "admin@school.test")
        val (_, page) = withBrowserAs("admin@school.test") {
            runBlocking { requestDriveAccessFromSettings("admin@school.test", isRequesting, status, driveEnabled) }
        }
        // A grant shows the connected page, sets the status and switch, and lets uploads proceed
        // for this email.
        assertTrue("Google Drive connected" in page)
        assertEquals("Google Drive access granted.", status.value)
        assertTrue(driveEnabled.value)
        assertTrue(DesktopGoogleDriveService.canUpload("admin@school.test"))

        // Turning the switch off must clear the switch, the global Drive setting and the stored
        // credential.
        turnOffDriveAccess("admin@school.test", driveEnabled, status)
        assertFalse(driveEnabled.value)
        assertFalse(isGoogleDriveAccessEnabled())
        assertFalse(DesktopGoogleDriveService.hasStoredCredential("admin@school.test"))
    }

    @Test
    fun aRefusedSignInIsNotReportedAsConnected() = BackendFixture().use { backend ->
        signedIn(backend, "admin@school.test")
        // A null email makes the browser cancel, which comes back as access_denied and leaves
        // Drive off.
        val (_, page) = withBrowserAs(null) {
            runBlocking { requestDriveAccessFromSettings("admin@school.test", isRequesting, status, driveEnabled) }
        }
        assertTrue("Google Drive not connected" in page, page)
        assertEquals("Google auth error: access_denied", status.value)
        assertFalse(driveEnabled.value)
        assertFalse(isGoogleDriveAccessEnabled())
    }
}
