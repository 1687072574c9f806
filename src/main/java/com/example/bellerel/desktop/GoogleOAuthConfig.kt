package com.example.bellerel.desktop

/**
 * Private to this file; all three fields default to empty strings.
 */
private data class GoogleOAuthConfig(
    val clientId: String = "",
    val clientSecret: String = "",
    val redirectUri: String = ""
)

/** Read at each use, so a changed setting is seen without a restart. */
private fun loadGoogleOAuthConfig(): GoogleOAuthConfig = GoogleOAuthConfig(
    clientId = DesktopConfig.setting("ESCHOOL_GOOGLE_CLIENT_ID", "google.clientId"),
    clientSecret = DesktopConfig.setting("ESCHOOL_GOOGLE_CLIENT_SECRET", "google.clientSecret"),
    redirectUri = DesktopConfig.setting("ESCHOOL_GOOGLE_REDIRECT_URI", "google.redirectUri", "http://127.0.0.1:53682/oauth2callback")
)

val GOOGLE_CLIENT_ID: String get() = loadGoogleOAuthConfig().clientId
val GOOGLE_CLIENT_SECRET: String get() = loadGoogleOAuthConfig().clientSecret
val GOOGLE_REDIRECT_URI: String get() = loadGoogleOAuthConfig().redirectUri

/** Port and path of the local callback server, taken from the redirect URI. */
fun resolveGoogleRedirectConfig(): GoogleRedirectConfig {
    val uri = java.net.URI(GOOGLE_REDIRECT_URI)
    val port = if (uri.port > 0) uri.port else 80
    return GoogleRedirectConfig(uri.toString(), port, uri.path.ifBlank { "/" })
}

/** Google's authorize page. */
val GOOGLE_AUTHORIZE_URL: String
    get() = DesktopConfig.setting("ESCHOOL_GOOGLE_AUTHORIZE_URL", "google.authorizeUrl", "https://accounts.google.com/o/oauth2/v2/auth")

/** Google's token endpoint. */
val GOOGLE_TOKEN_URL: String
    get() = DesktopConfig.setting("ESCHOOL_GOOGLE_TOKEN_URL", "google.tokenUrl", "https://oauth2.googleapis.com/token")

/** Firebase Auth's REST root, without a trailing slash. */
val FIREBASE_IDENTITY_TOOLKIT_URL: String
    get() = DesktopConfig.setting("ESCHOOL_IDENTITY_TOOLKIT_URL", "firebase.identityToolkitUrl", "https://identitytoolkit.googleapis.com/v1").trimEnd('/')

/** The Drive API client's root URL, ending in a slash. */
val GOOGLE_DRIVE_ROOT_URL: String
    get() = DesktopConfig.setting("ESCHOOL_GOOGLE_DRIVE_ROOT_URL", "google.driveRootUrl", "https://www.googleapis.com/").trimEnd('/') + "/"

/** Root of the Drive photo links by id (…/d/{id}). */
val GOOGLE_USERCONTENT_URL: String
    get() = DesktopConfig.setting("ESCHOOL_GOOGLE_USERCONTENT_URL", "google.userContentUrl", "https://lh3.googleusercontent.com").trimEnd('/')

/** Root of Drive's download links (…/uc?id=). */
val GOOGLE_DRIVE_WEB_URL: String
    get() = DesktopConfig.setting("ESCHOOL_GOOGLE_DRIVE_WEB_URL", "google.driveWebUrl", "https://drive.google.com").trimEnd('/')
