/*
 * Handles the request that Google's OAuth redirect lands on and picks one of three outcomes from
 * the query parameters. An `error`, a missing verifier or a failed exchange resets the shared
 * login state and answers with plain failure text. With no code, a small HTML page forwards any
 * URL-fragment token to /token. A code plus the pending verifier is exchanged for an ID token,
 * which is passed on by redirect.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.http.ContentType
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleGoogleOAuthCallback(
    isLoginLoading: MutableState<Boolean>,
    loginAttemptEpochMs: MutableState<Long>
) {
    val code = call.parameters["code"]
    val error = call.parameters["error"]

    when {
        !error.isNullOrBlank() -> {
            resetLoginState(isLoginLoading, loginAttemptEpochMs)
            // Drops the stored verifier so it cannot carry into a later attempt.
            pendingGoogleCodeVerifier = null
            call.respondText("Auth Failed: $error")
        }

        code.isNullOrBlank() -> {
            // Without a code, any token is in the URL fragment; the page forwards it to /token.
            call.respondText("<html><script>const hash = window.location.hash.substring(1); if (hash) { window.location.href = '/token?' + hash; } else { document.body.innerHTML = 'Auth Error'; }</script><body>Authenticating...</body></html>", ContentType.Text.Html)
        }

        else -> {
            val verifier = consumePendingGoogleCodeVerifier()
            if (verifier.isNullOrBlank()) {
                resetLoginState(isLoginLoading, loginAttemptEpochMs)
                call.respondText("Auth Failed: OAuth session expired. Please retry login.")
                return
            }

            val exchangeResult = exchangeGoogleAuthCodeForIdTokenDetailed(code, verifier)
            val oauthToken = exchangeResult.idToken
            if (!oauthToken.isNullOrBlank()) {
                // The redirect is temporary and the token is URL-encoded because it travels as a
                // query value.
                call.respondRedirect("/token?id_token=${oauthToken.encodeURLParameter()}", permanent = false)
            } else {
                resetLoginState(isLoginLoading, loginAttemptEpochMs)
                // Long messages are cut to 600 characters, and a null message becomes "Unknown
                // error".
                val detail = exchangeResult.errorMessage?.take(600) ?: "Unknown error"
                val hint = googleTokenExchangeFailureHint(detail)
                call.respondText("Auth Failed: Unable to exchange code for ID token.\nReason: $detail$hint")
            }
        }
    }
}
