package com.example.bellerel.desktop

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.runBlocking
import stubbackend.StubBackend
import java.io.File

/**
 * Starts the stand-in backend on a free port in a fresh home folder and points the app's settings
 * at it; signIn goes through the app's own OAuth and Firebase functions.
 */
class BackendFixture : AutoCloseable {
    val home: File = useFreshHome()
    val server: StubBackend = StubBackend.start(0, File(home, "stub-data.json").toPath())

    init {
        val base = server.baseUrl()
        File(home, ".eschool_rpg_desktop.properties").writeText(
            """
            firebase.databaseUrl=$base
            firebase.apiKey=${server.apiKey()}
            firebase.identityToolkitUrl=$base/identitytoolkit/v1
            google.clientId=desktop-client
            google.redirectUri=http://127.0.0.1:53682/oauth2callback
            google.authorizeUrl=$base/oauth/authorize
            google.tokenUrl=$base/oauth/token
            google.driveRootUrl=$base/
            google.userContentUrl=$base
            google.driveWebUrl=$base
            face.modelBaseUrl=$base/models/
            face.dataKey=test face data key
            """.trimIndent()
        )
    }

    /** The Google id_token the OAuth flow gives for this email. */
    fun googleIdToken(email: String): String = runBlocking {
        val verifier = generateOAuthCodeVerifier()
        val authorize = "$GOOGLE_AUTHORIZE_URL?client_id=$GOOGLE_CLIENT_ID" +
            "&redirect_uri=${GOOGLE_REDIRECT_URI.encodeURLParameter()}&response_type=code&scope=openid%20email" +
            "&state=s1&code_challenge=${generateOAuthCodeChallenge(verifier)}&code_challenge_method=S256" +
            "&email=${email.encodeURLParameter()}"
        val redirect: HttpResponse = noRedirectClient.get(authorize)
        val location = redirect.headers[HttpHeaders.Location] ?: error("no redirect from authorize")
        val code = Regex("[?&]code=([^&]+)").find(location)!!.groupValues[1]
        exchangeGoogleAuthCodeForIdTokenDetailed(java.net.URLDecoder.decode(code, "UTF-8"), verifier).idToken
            ?: error("no id_token")
    }

    /** Firebase uid and ID token for this email, as the app's sign-in gets them. */
    fun signIn(email: String): FirebaseLoginResult = runBlocking {
        fetchFirebaseLocalIdAndToken(googleIdToken(email)) ?: error("signInWithIdp refused")
    }

    override fun close() {
        server.stop()
    }

    private companion object {
        val noRedirectClient = io.ktor.client.HttpClient(io.ktor.client.engine.cio.CIO) {
            followRedirects = false
            expectSuccess = false
        }
    }
}
