/*
 * Builds a printable admit-card PDF for one class and section. It loads that section's students
 * through the StudentDataSync cache, then reads the school profile over HTTP, and passes names,
 * exam subjects, instructions, style and print settings to AdmitCardPdf.createAndOpen. The outcome
 * and any error reach the caller only through statusMessage, and isGeneratingPdf is cleared
 * whatever happens.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun generateAdmitCards(
    schoolId: String,
    authToken: String,
    exam: AdmitCardExam,
    instructionList: List<String>,
    selectedClass: MutableState<String>,
    selectedSection: MutableState<String>,
    selectedStyle: MutableState<AdmitCardStyle>,
    printSettings: MutableState<AdmitCardPrintOptions>,
    statusMessage: MutableState<String>,
    isGeneratingPdf: MutableState<Boolean>
) {
    try {
        val students = fetchStudentsFromFirebase(schoolId, selectedClass.value, selectedSection.value, authToken)
        // The profile is read from the node that resolveSchoolProfileNodeId returns, not from a
        // path built directly from schoolId.
        val schoolProfileNodeId = resolveSchoolProfileNodeId(authToken, schoolId)
        val profileResponse = httpClient.get("$FIREBASE_BASE_URL/$schoolProfileNodeId/school_profile.json?auth=$authToken")
        // A nullable body lets a missing profile fall back to "Unknown School" and an empty
        // address, so the PDF can still be produced.
        val schoolProfile = profileResponse.body<FullSchoolProfile?>()

        val file = AdmitCardPdf.createAndOpen(
            schoolName = schoolProfile?.schoolName ?: "Unknown School",
            schoolAddress = schoolProfile?.postalAddress ?: "",
            className = selectedClass.value,
            section = selectedSection.value,
            examName = exam.resultName,
            subjects = exam.subjects,
            students = students,
            instructions = instructionList,
            style = selectedStyle.value,
            settings = printSettings.value
        )
        // A null file means the class has no students or the save was cancelled, not that it
        // failed.
        statusMessage.value = file?.let {
            "Saved ${students.size} hall tickets · ${selectedStyle.value.displayName}"
        } ?: if (students.isEmpty()) "No students found for this class." else "PDF save cancelled."
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception from fetching, the request or PDF creation becomes a status line; a null
        // message reads as "unknown error".
        statusMessage.value = "Could not generate admit cards: ${e.message ?: "unknown error"}"
    } finally {
        // This runs on success, cancellation and failure alike, so the spinner in
        // AdmitCardPdfButtonContent always stops.
        isGeneratingPdf.value = false
    }
}

/** The students of one class and section, through the local cache of [StudentDataSync]. */
internal suspend fun fetchStudentsFromFirebase(
    schoolId: String,
    className: String,
    section: String,
    authToken: String
): List<Student> = StudentDataSync.getStudents(schoolId, className, section, authToken)
