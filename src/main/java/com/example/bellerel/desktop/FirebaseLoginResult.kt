/*
 * Carries a sign-in result: user id, token and new-account flag.
 */
package com.example.bellerel.desktop

data class FirebaseLoginResult(
    val uid: String,
    val token: String,
    val isNewUser: Boolean
)
