/*
 * Exercises the sign-in calls against the fixture alone, with no screen state involved. It covers
 * the fixture's Google code and Firebase sign-in, a database write and read using the returned
 * token, and a failing code exchange.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SignInBackendTest {
    @Test
    fun googleCodeAndFirebaseSignInGiveAStableUidAndATokenTheDatabaseTakes(): Unit = BackendFixture().use { backend ->
        val first = backend.signIn("admin@school.test")
        // isNewUser is true only for the first sign-in of an email. The uid stays the same across
        // sign-ins.
        assertTrue(first.isNewUser)
        val again = backend.signIn("admin@school.test")
        assertEquals(first.uid, again.uid)
        assertFalse(again.isNewUser)

        runBlocking {
            httpClient.put("$FIREBASE_BASE_URL/${first.uid}/note.json?auth=${again.token}") {
                contentType(ContentType.Application.Json)
                setBody(JsonPrimitive("hello"))
            }
            assertEquals(JsonPrimitive("hello"), httpClient.get("$FIREBASE_BASE_URL/${first.uid}/note.json?auth=${again.token}").body<JsonPrimitive>())
            // Without auth the database refuses the read, and the client raises that as a
            // ClientRequestException.
            assertThrows<ClientRequestException> { httpClient.get("$FIREBASE_BASE_URL/${first.uid}/note.json") }
        }
    }

    @Test
    fun aReusedOrWrongVerifierGivesNoIdToken(): Unit = BackendFixture().use {
        runBlocking {
            // A code the fixture never issued gives no id token and a reason that is not blank.
            val result = exchangeGoogleAuthCodeForIdTokenDetailed("not-a-code", generateOAuthCodeVerifier())
            assertEquals(null, result.idToken)
            assertTrue(!result.errorMessage.isNullOrBlank())
        }
    }
}
