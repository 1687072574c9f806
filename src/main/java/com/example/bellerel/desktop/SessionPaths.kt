/*
 * Resolves the academic session as four digits, a hyphen and two digits, preferring an in-memory
 * override, then the academic.session config property, then a date-derived default. Syncing adopts
 * a valid session from the remote school profile or writes the local choice back there. Paths use
 * whatever session is selected at call time.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate

private val SESSION_REGEX = Regex("^\\d{4}-\\d{2}$")

@Volatile
private var sessionOverride: String? = null

fun normalizeAcademicSession(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    return value.takeIf { it.matches(SESSION_REGEX) }
}

fun selectedAcademicSession(): String {
    sessionOverride?.let { return it }
    normalizeAcademicSession(desktopConfig.getProperty("academic.session"))?.let { return it }
    val now = LocalDate.now()
    // The academic year starts in April.
    val startYear = if (now.monthValue >= 4) now.year else now.year - 1
    val normalizedStart = maxOf(startYear, FALLBACK_SESSION_START_YEAR)
    // Two-digit end year: start 2026 gives 27, so "2026-27"; start 2099 wraps to "2099-00".
    val end = (normalizedStart + 1) % 100
    return "$normalizedStart-%02d".format(end)
}

fun setSelectedAcademicSession(session: String?) {
    // Null or malformed input returns early, leaving both the override and the config unchanged.
    val normalized = normalizeAcademicSession(session) ?: return
    sessionOverride = normalized
    desktopConfig.setProperty("academic.session", normalized)
}

suspend fun syncAcademicSessionFromSchoolProfile(schoolId: String, authToken: String): String {
    if (schoolId.isBlank() || authToken.isBlank()) return selectedAcademicSession()
    return try {
        val profileNodeId = resolveSchoolProfileNodeId(authToken = authToken, schoolId = schoolId)
        // Quotes around the JSON string are stripped; a JSON null or malformed value yields null
        // here.
        val online = normalizeAcademicSession(
            httpClient.get("$FIREBASE_BASE_URL/$profileNodeId/school_profile/academic_session.json?auth=$authToken")
                .body<String?>()
                ?.removeSurrounding("\"")
        )
        if (online != null) {
            setSelectedAcademicSession(online)
            online
        } else {
            val fallback = selectedAcademicSession()
            // When the remote value is missing or invalid, the local session is written into the
            // profile.
            httpClient.patch("$FIREBASE_BASE_URL/$profileNodeId/school_profile.json?auth=$authToken") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("academic_session", fallback) })
            }
            setSelectedAcademicSession(fallback)
            fallback
        }
    } catch (e: Exception) {
        // Any failure, including one from the patch, returns the local session without changing
        // it.
        selectedAcademicSession()
    }
}

fun schoolSessionBasePath(schoolId: String): String = "$schoolId/${selectedAcademicSession()}"

private const val FALLBACK_SESSION_START_YEAR = 2026
