package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun saveMainExam(
    subjectList: SnapshotStateList<SubjectModel>,
    schoolId: String,
    userToken: String,
    onSuccess: () -> Unit,
    mainExamName: MutableState<String>,
    mainExamClassNumber: MutableState<String>,
    mainExamSection: MutableState<String>
) {
    // Times are formatted before collapsing, so the deduper compares formatted values rather than
    // raw input.
    val canonicalSubjects = ExamScheduleSubjectDeduper.collapse(
        subjectList.map { it.copy(time = ExamScheduleTimeFormat.format(it.time)) }
    )
    // The exam itself has no date or time; each subject in the list holds its own.
    val mainExam = MainExamModel(
        resultName = mainExamName.value,
        className = mainExamClassNumber.value,
        section = mainExamSection.value,
        subjects = canonicalSubjects
    )
    httpClient.post {
        // The path takes the class number and section as typed, so these values decide which node
        // is written.
        url("$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/Mainexam/${mainExamClassNumber.value}/${mainExamSection.value}.json?auth=$userToken")
        contentType(ContentType.Application.Json)
        setBody(mainExam)
    }
    // The dialog state is read again after the request completes
    DesktopParentViewHelper.writeLatestExamScheduleForClass(
        schoolId = schoolId,
        authToken = userToken,
        className = mainExamClassNumber.value,
        sectionName = mainExamSection.value,
        examType = "Main Exam",
        examTitle = mainExamName.value,
        date = "",
        time = "",
        details = buildMainExamDetails(canonicalSubjects)
    )
    // Runs only when both writes return without throwing; an exception from either skips it.
    onSuccess()
}

/** The parent-facing schedule text of a main exam: one line a subject, "name · date · time". */
internal fun buildMainExamDetails(subjects: List<SubjectModel>): String =
    subjects.joinToString("\n") { s ->
        listOf(s.subjectName.trim(), s.date.trim(), ExamScheduleTimeFormat.format(s.time))
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }
