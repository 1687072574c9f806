/*
 * Handles the OAuth redirect on the local Ktor server by taking the id_token request parameter,
 * reading an email from its payload, and replying with the HTML page built by loginPageHtml. All
 * the login UI state objects are passed through to loginPageHtml unchanged. If the token is
 * missing, it instead resets the loading flag and attempt timestamp and replies with plain text.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleOAuthCallback(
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
) {
    val idToken = context.parameters["id_token"]
    // Zeroing the epoch and clearing the loading flag is the same reset completeLogin performs, so
    // the UI leaves its waiting state rather than waiting for a token that never arrives.
    if (idToken == null) {
        isLoginLoading.value = false
        loginAttemptEpochMs.value = 0L
        context.respondText("Auth Failed: ID Token not found")
        return
    }

    // Reads the email claim from the token payload; any parse failure yields an empty email
    val email = try {
        // For a token shaped header.payload.signature, this takes the middle part. A token with no
        // dot throws IndexOutOfBoundsException, which the catch turns into an empty email.
        val payload = idToken.split(".")[1]
        val decodedBytes = java.util.Base64.getUrlDecoder().decode(payload)
        val decodedString = decodedBytes.decodeToString()
        val json = Json.parseToJsonElement(decodedString).jsonObject
        json["email"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) {
        ""
    }

    // Building the page on Dispatchers.IO keeps any blocking work inside loginPageHtml off the
    // thread handling the request.
    val pageHtml = withContext(Dispatchers.IO) {
        loginPageHtml(
            email = email,
            idToken = idToken,
            isLoginLoading = isLoginLoading,
            loginAttemptEpochMs = loginAttemptEpochMs,
            selectedRole = selectedRole,
            desktopWindow = desktopWindow,
            scope = scope,
            authToken = authToken,
            userEmail = userEmail,
            schoolId = schoolId,
            staffPermissions = staffPermissions,
            mandatorySchoolProfile = mandatorySchoolProfile,
            currentScreen = currentScreen,
            server = server
        )
    }

    context.respondText(pageHtml, ContentType.Text.Html)
}
