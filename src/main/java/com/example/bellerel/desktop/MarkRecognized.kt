/*
 * Speaks the recognized name when voice is on, then records attendance through markAtt for the
 * given school, student, token and role.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.Student

internal suspend fun markRecognized(
    name: String,
    schoolId: String,
    student: Student,
    token: String,
    role: UserRole?,
    voiceEnabledState: MutableState<Boolean>
) {
    // Only the speech depends on this flag; markAtt runs either way.
    if (voiceEnabledState.value) {
        speak(name)
    }
    markAtt(
        schoolId,
        student,
        token,
        role
    )
}
