/*
 * PKCE sign-in with Google and Firebase. A fresh verifier is parked in pendingGoogleCodeVerifier
 * while the browser sign-in runs, and the callback takes it back once. The verifier and the code
 * Google returns go to the token endpoint through postGoogleTokenRequest, which gives either an
 * id_token or the Drive tokens. The id_token is then traded with Firebase signInWithIdp for a uid
 * and a Firebase token. Failures come back as error text or null rather than as exceptions, and
 * googleTokenExchangeFailureHint and oauthCallbackPageHtml turn them into words the user sees.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** The PKCE verifier of the sign-in under way; the callback takes it once. */
@Volatile
var pendingGoogleCodeVerifier: String? = null
    /**
     * The setter's default JVM name would be setPendingGoogleCodeVerifier(String), which clashes
     * with the function of that name below, so the setter gets another name.
     */
    @JvmName("assignPendingGoogleCodeVerifier") set

/**
 * Passing null drops a pending verifier, as the login screen does when a sign-in cannot start.
 */
fun setPendingGoogleCodeVerifier(verifier: String?) {
    pendingGoogleCodeVerifier = verifier
}

/**
 * The read and the clear run under one lock, so of two overlapping callers of this function only
 * one gets the verifier and the other gets null.
 */
@Synchronized
fun consumePendingGoogleCodeVerifier(): String? = pendingGoogleCodeVerifier.also { pendingGoogleCodeVerifier = null }

/**
 * This uses the URL-safe alphabet with no '=' padding, which PKCE expects for both the verifier
 * and the challenge.
 */
private val base64Url = Base64.getUrlEncoder().withoutPadding()

/** 64 random bytes, base64url: 86 characters, inside PKCE's 43–128. */
fun generateOAuthCodeVerifier(): String = base64Url.encodeToString(ByteArray(64).also { SecureRandom().nextBytes(it) })

/** S256: base64url of the verifier's SHA-256. */
fun generateOAuthCodeChallenge(verifier: String): String =
    base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

/**
 * A non-2xx answer throws a ResponseException here, because the shared client has expectSuccess. A
 * 2xx answer is decoded as a JSON object.
 */
private suspend fun postGoogleTokenRequest(code: String, verifier: String): JsonObject =
    httpClient.submitForm(
        url = GOOGLE_TOKEN_URL,
        formParameters = Parameters.build {
            append("grant_type", "authorization_code")
            append("code", code)
            append("code_verifier", verifier)
            append("client_id", GOOGLE_CLIENT_ID)
            // When the secret is blank, the parameter is left out rather than sent empty.
            if (GOOGLE_CLIENT_SECRET.isNotBlank()) append("client_secret", GOOGLE_CLIENT_SECRET)
            // This value must equal the redirect_uri in the authorize URL, and both come from
            // resolveGoogleRedirectConfig.
            append("redirect_uri", resolveGoogleRedirectConfig().uri)
        }
    ).body()

/**
 * A missing key or blank content gives null, so callers can chain "?:" for required fields.
 */
private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

/** The id_token for a sign-in code, or Google's error text. */
suspend fun exchangeGoogleAuthCodeForIdTokenDetailed(code: String, verifier: String): GoogleTokenExchangeResult =
    try {
        val answer = postGoogleTokenRequest(code, verifier)
        // A 2xx answer without an id_token is still reported as a failure, not as an empty token.
        answer.text("id_token")?.let { GoogleTokenExchangeResult(idToken = it) }
            ?: GoogleTokenExchangeResult(errorMessage = "No id_token in the token response")
    } catch (e: ResponseException) {
        // Google's error body, such as an invalid_grant JSON, becomes the message that
        // googleTokenExchangeFailureHint searches. If that body cannot be read, the exception's
        // own message is used.
        GoogleTokenExchangeResult(errorMessage = runCatching { e.response.bodyAsText() }.getOrNull() ?: e.message)
    } catch (e: Exception) {
        // Timeouts, connection errors and decoding errors end here.
        GoogleTokenExchangeResult(errorMessage = e.message ?: e.toString())
    }

/** The Drive tokens for a code, or null when the exchange fails. */
suspend fun exchangeGoogleAuthCodeForOAuthTokens(code: String, verifier: String): GoogleOAuthTokenPayload? =
    runCatching {
        // The "return null" below leaves the whole function, because runCatching is inline. So a
        // missing access_token gives null, and the optional fields may stay null.
        val answer = postGoogleTokenRequest(code, verifier)
        GoogleOAuthTokenPayload(
            accessToken = answer.text("access_token") ?: return null,
            refreshToken = answer.text("refresh_token"),
            expiresInSeconds = answer["expires_in"]?.jsonPrimitive?.longOrNull,
            scope = answer.text("scope"),
            tokenType = answer.text("token_type"),
            idToken = answer.text("id_token")
        )
    }.getOrNull()

/** A hint for the errors a wrong client setup gives, or "". */
fun googleTokenExchangeFailureHint(detail: String): String = when {
    // The substring checks ignore case and are tried in order, so a detail naming both
    // redirect_uri_mismatch and invalid_grant gets the redirect hint.
    detail.contains("redirect_uri_mismatch", ignoreCase = true) ->
        "\nHint: add $GOOGLE_REDIRECT_URI as a redirect URI of client $GOOGLE_CLIENT_ID."
    detail.contains("invalid_client", ignoreCase = true) || detail.contains("unauthorized_client", ignoreCase = true) ->
        "\nHint: check google.clientId and google.clientSecret in desktop/local.properties."
    detail.contains("invalid_grant", ignoreCase = true) ->
        "\nHint: the sign-in code expired or was used already; sign in again."
    else -> ""
}

/** Firebase signInWithIdp with a Google id_token; null when Firebase refuses it. */
suspend fun fetchFirebaseLocalIdAndToken(idToken: String): FirebaseLoginResult? = runCatching {
    // Without an API key no request is made. The return inside the inline runCatching leaves the
    // function with null.
    if (FIREBASE_API_KEY.isBlank()) return null
    // The API key travels as a query parameter of the endpoint URL.
    val answer = httpClient.post("$FIREBASE_IDENTITY_TOOLKIT_URL/accounts:signInWithIdp?key=$FIREBASE_API_KEY") {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
            // postBody is form-style text that carries the Google id_token and names google.com as
            // its provider.
            put("postBody", "id_token=$idToken&providerId=google.com")
            put("requestUri", GOOGLE_REDIRECT_URI)
            put("returnSecureToken", true)
            put("returnIdpCredential", true)
        })
    }.body<JsonObject>()
    // Both localId and idToken are required, and either one missing gives null. isNewUser is true
    // only when the answer has a literal boolean true.
    FirebaseLoginResult(
        uid = answer.text("localId") ?: return null,
        token = answer.text("idToken") ?: return null,
        isNewUser = answer["isNewUser"]?.jsonPrimitive?.booleanOrNull == true
    )
}.getOrNull()

/** The page the browser shows when the sign-in ends. */
fun oauthCallbackPageHtml(success: Boolean, title: String, message: String): String {
    // The "&" is replaced first, so the entities produced by the later replacements are not
    // escaped a second time. The text is placed only inside elements, never in attributes.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    // The heading is green on success and red on failure.
    val colour = if (success) "#2E7D32" else "#C62828"
    return "<html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head>" +
        "<body style=\"font-family:sans-serif;text-align:center;margin-top:15%\">" +
        "<h2 style=\"color:$colour\">${esc(title)}</h2><p>${esc(message)}</p>" +
        "<p>You can close this tab and return to the app.</p></body></html>"
}
