/*
 * Holds a token exchange outcome as a nullable ID token and error.
 */
package com.example.bellerel.desktop

data class GoogleTokenExchangeResult(
    val idToken: String? = null,
    val errorMessage: String? = null,
)
