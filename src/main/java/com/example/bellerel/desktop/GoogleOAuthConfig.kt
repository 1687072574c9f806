package com.example.bellerel.desktop

/**
 * Private to this file; all three fields default to empty strings.
 */
private data class GoogleOAuthConfig(
    val clientId: String = "",
    val clientSecret: String = "",
    val redirectUri: String = ""
)
