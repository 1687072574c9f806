/*
 * Groups a redirect URI with its port and callback path.
 */
package com.example.bellerel.desktop

data class GoogleRedirectConfig(
    val uri: String,
    val port: Int,
    val callbackPath: String,
)
