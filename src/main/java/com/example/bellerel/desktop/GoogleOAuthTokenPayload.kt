/*
 * Holds OAuth token fields; only accessToken is required, all others default to null.
 */
package com.example.bellerel.desktop

data class GoogleOAuthTokenPayload(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Long? = null,
    val scope: String? = null,
    val tokenType: String? = null,
    val idToken: String? = null,
)
