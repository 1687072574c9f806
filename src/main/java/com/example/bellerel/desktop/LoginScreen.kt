/*
 * Desktop Google sign-in. LoginScreen lets the user pick a role and, on the button, calls
 * startGoogleSignIn off the UI thread, then opens the returned URL in the system browser.
 * startGoogleSignIn stores a PKCE verifier, starts a local Netty server on the redirect port and
 * marks the login as loading. The server's routes then carry the sign-in forward through the
 * shared MutableStates it receives. When anything fails before the browser opens, the catch block
 * undoes those steps: it clears the loading state and the verifier, and it stops the server.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The role choice and "Sign in with Google"; the browser and the local server do the rest. */
@Composable
internal fun LoginScreen(
    selectedRole: MutableState<UserRole>,
    isLoginLoading: MutableState<Boolean>,
    loginAttemptEpochMs: MutableState<Long>,
    serverState: MutableState<NettyApplicationEngine?>,
    desktopWindow: ComposeWindow?,
    scope: CoroutineScope,
    authToken: MutableState<String>,
    userEmail: MutableState<String>,
    schoolId: MutableState<String>,
    staffPermissions: MutableState<StaffPermissions>,
    mandatorySchoolProfile: MutableState<Boolean>,
    currentScreen: MutableState<Screen>
) {
    // This error text lives on this screen only and is cleared at the start of each attempt.
    val error = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sign in", style = MaterialTheme.typography.h4)
        Spacer(Modifier.height(24.dp))
        Text("I am", style = MaterialTheme.typography.subtitle1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // There is one radio option per UserRole entry, labelled with its enum name. The
            // options are disabled while loading, so the role cannot change during a sign-in.
            UserRole.entries.forEach { role ->
                Row(
                    modifier = Modifier
                        .selectable(selected = selectedRole.value == role, enabled = !isLoginLoading.value) { selectedRole.value = role }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null because the selectable row handles the click for the whole
                    // option.
                    RadioButton(selected = selectedRole.value == role, onClick = null, enabled = !isLoginLoading.value)
                    Spacer(Modifier.width(4.dp))
                    Text(role.name)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button is disabled while loading, so a second click cannot start a second server or
        // replace the pending verifier.
        Button(
            enabled = !isLoginLoading.value,
            onClick = {
                error.value = ""
                scope.launch {
                    try {
                        // Starting Netty and opening the browser block the thread, so both run on
                        // the IO dispatcher.
                        withContext(Dispatchers.IO) {
                            val url = startGoogleSignIn(
                                isLoginLoading, loginAttemptEpochMs, selectedRole, desktopWindow, scope, authToken,
                                userEmail, schoolId, staffPermissions, mandatorySchoolProfile, currentScreen, serverState
                            )
                            // The server is already running at this point, so this throw relies on
                            // the catch block below to stop it.
                            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                throw IOException("No web browser can be opened on this system.")
                            }
                            Desktop.getDesktop().browse(URI(url))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The catch block undoes each thing startGoogleSignIn set up: the loading
                        // state, the pending verifier and the server.
                        resetLoginState(isLoginLoading, loginAttemptEpochMs)
                        setPendingGoogleCodeVerifier(null)
                        // stop(0, 0) gives no grace period and no timeout. It runs on IO because
                        // stopping blocks.
                        withContext(Dispatchers.IO) { serverState.value?.stop(0, 0) }
                        // This state is cleared only after the stop, so the next attempt does not
                        // find a server that is already stopped.
                        serverState.value = null
                        error.value = "Sign-in could not start: ${e.message ?: e.toString()}"
                    }
                }
            }
        ) {
            Text("Sign in with Google")
        }
        // The spinner shows for as long as isLoginLoading stays true, which is set by
        // startGoogleSignIn and cleared by the reset.
        if (isLoginLoading.value) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Finish signing in with Google in your browser…")
            }
        }
        if (error.value.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(error.value, color = MaterialTheme.colors.error)
        }
    }
}

/** Google's authorize URL for a code that brings an id_token with the email (PKCE S256). */
internal fun googleSignInUrl(codeChallenge: String): String = buildString {
    // Each value is URL-encoded in UTF-8, so the redirect URI's colon and slashes, and the spaces
    // in the scope, travel safely.
    append(GOOGLE_AUTHORIZE_URL)
    append("?client_id=").append(URLEncoder.encode(GOOGLE_CLIENT_ID, StandardCharsets.UTF_8))
    // This must equal the redirect_uri later sent to the token endpoint, and both read
    // resolveGoogleRedirectConfig.
    append("&redirect_uri=").append(URLEncoder.encode(resolveGoogleRedirectConfig().uri, StandardCharsets.UTF_8))
    append("&response_type=code")
    // The openid and email scopes make Google's id_token carry the user's email.
    append("&scope=").append(URLEncoder.encode("openid email profile", StandardCharsets.UTF_8))
    append("&code_challenge=").append(URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8))
    append("&code_challenge_method=S256")
    // select_account makes Google show its account chooser even when the browser is already signed
    // in.
    append("&prompt=select_account")
}

/**
 * Starts a sign-in: a fresh PKCE verifier, the local server on the redirect port (the code route
 * and /token, which hands the id_token to loginPageHtml) kept in serverState, and the loading
 * state that arms loginTimeoutWatch. Returns the URL to open in the browser.
 */
internal fun startGoogleSignIn(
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
    serverState: MutableState<NettyApplicationEngine?>
): String {
    // A new verifier is made for each attempt, so a code from an earlier attempt cannot be
    // exchanged with it.
    val verifier = generateOAuthCodeVerifier()
    val redirect = resolveGoogleRedirectConfig()
    // A server left from an earlier attempt holds the port.
    serverState.value?.stop(0, 0)
    // The state is cleared before the new server is built, so a failure while building leaves no
    // stale server referenced.
    serverState.value = null
    // The verifier is stored before the server starts, so a callback cannot arrive before the
    // verifier exists.
    setPendingGoogleCodeVerifier(verifier)
    // The host is taken from the redirect URI, with localhost when the URI has none. The port
    // comes from the same config, so Google's redirect reaches this server.
    serverState.value = embeddedServer(Netty, port = redirect.port, host = URI(redirect.uri).host ?: "localhost") {
        routing {
            get(redirect.callbackPath) { handleGoogleOAuthCallback(isLoginLoading, loginAttemptEpochMs) }
            get("/token") {
                // The /token route gets every piece of session state, because the signed-in
                // session is set up from there.
                handleOAuthCallback(
                    isLoginLoading, loginAttemptEpochMs, selectedRole, desktopWindow, scope, authToken,
                    userEmail, schoolId, staffPermissions, mandatorySchoolProfile, currentScreen, serverState
                )
            }
        }
    }.start(wait = false)
    // Loading is switched on only after the server has started. If the start throws, the caller's
    // catch still resets it.
    isLoginLoading.value = true
    // The attempt's start time is recorded here.
    loginAttemptEpochMs.value = System.currentTimeMillis()
    // The challenge comes from the same verifier that was just stored, which is what lets the
    // token exchange pass the PKCE check.
    return googleSignInUrl(generateOAuthCodeChallenge(verifier))
}
