/*
 * Turns a staff email into a login session. It fetches the staff entries for the email, keeps
 * those whose stored email matches and that name a school, and keeps one candidate per school. A
 * single match is used directly; with several, the user picks one. For the picker, each school's
 * name comes from the local cache, then from the school profile, and otherwise the school id is
 * shown. The default picker is a Swing dialog run on the Main dispatcher.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The school and permissions of a staff email, from the `staffs` node: the entries whose email
 * matches (case ignored), one per school. Several schools are offered to the user to choose
 * from; null when none matches or the choice is cancelled.
 */
internal suspend fun resolveStaffLoginSessionByEmail(
    email: String,
    authToken: String,
    chooseSchool: suspend (List<StaffSchoolChoice>) -> StaffSchoolChoice? = ::askStaffSchoolChoice
): StaffLoginSession? {
    val found = StaffRemote.fetchByEmail(email, authToken) ?: return null
    val candidates = found.values.mapNotNull { entry ->
        val node = entry as? JsonObject ?: return@mapNotNull null
        val staffEmail = (node["email"] as? JsonPrimitive)?.contentOrNull?.trim()
        // The email of each entry is checked again here, with both sides trimmed and letter case
        // ignored.
        if (staffEmail == null || !staffEmail.equals(email.trim(), ignoreCase = true)) return@mapNotNull null
        // DesktopStaff has no schoolId, so it is read from the raw entry.
        val staffSchoolId = (node["schoolId"] as? JsonPrimitive)?.contentOrNull?.trim()
        if (staffSchoolId.isNullOrBlank()) return@mapNotNull null
        // An entry that fails to decode still gives a candidate, with a blank name and default
        // permissions.
        val staff = runCatching { jsonConfig.decodeFromJsonElement(DesktopStaff.serializer(), node) }.getOrNull()
        StaffCandidate(staffSchoolId, staff?.name.orEmpty(), staff?.permissions ?: StaffPermissions())
    }.distinctBy { it.schoolId }
    val chosen = when (candidates.size) {
        0 -> return null
        1 -> candidates.single()
        else -> {
            val choices = candidates.map { candidate ->
                val school = loadCachedSchoolName(candidate.schoolId)
                    ?: runCatching {
                        httpClient.get("$FIREBASE_BASE_URL/${candidate.schoolId}/school_profile/schoolName.json") {
                            parameter("auth", authToken)
                        }.body<JsonElement>()
                    }.getOrNull().let { (it as? JsonPrimitive)?.contentOrNull }?.takeIf { it.isNotBlank() }
                    ?: candidate.schoolId
                StaffSchoolChoice(candidate, if (candidate.name.isBlank()) school else "$school (${candidate.name})")
            }
            // Cancelling the chooser ends the login with null.
            chooseSchool(choices)?.candidate ?: return null
        }
    }
    return StaffLoginSession(chosen.schoolId, chosen.permissions)
}

private suspend fun askStaffSchoolChoice(choices: List<StaffSchoolChoice>): StaffSchoolChoice? =
    withContext(Dispatchers.Main) {
        // This path runs only with two or more candidates, so choices.first() has an element; the
        // cast yields null when the dialog is cancelled.
        JOptionPane.showInputDialog(
            null,
            "This email is registered as staff at more than one school. Sign in to:",
            "Choose school",
            JOptionPane.QUESTION_MESSAGE,
            null,
            choices.toTypedArray(),
            choices.first()
        ) as? StaffSchoolChoice
    }
