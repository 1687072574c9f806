/*
 * Builds a class test from the dialog's current field values, posts it as JSON under the school's
 * session exam path, then records it as the class's latest exam schedule, and finally calls
 * onSuccess.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun saveClassTest(
    schoolId: String,
    userToken: String,
    onSuccess: () -> Unit,
    classTestTime: MutableState<String>,
    classTestClassName: MutableState<String>,
    classTestSection: MutableState<String>,
    classTestDate: MutableState<String>,
    classTestSyllabus: MutableState<String>,
    classTestSubject: MutableState<String>
) {
    // Formatted once so that the posted test and the schedule entry carry the same time string.
    val timeToSave = ExamScheduleTimeFormat.format(classTestTime.value)
    // examType is fixed here and matches the type passed to the schedule write.
    val classTest = ClassTestModel(
        time = timeToSave,
        className = classTestClassName.value,
        section = classTestSection.value,
        date = classTestDate.value,
        examType = "Class Test",
        syllabus = classTestSyllabus.value,
        subject = classTestSubject.value
    )
    // Suspends until the request finishes; an exception here skips the schedule write and
    // onSuccess.
    httpClient.post {
        url("$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/class_test.json?auth=$userToken")
        contentType(ContentType.Application.Json)
        setBody(classTest)
    }
    // The dialog state is read again after the request completes
    DesktopParentViewHelper.writeLatestExamScheduleForClass(
        schoolId = schoolId,
        authToken = userToken,
        className = classTestClassName.value,
        sectionName = classTestSection.value,
        examType = "Class Test",
        examTitle = classTestSubject.value,
        date = classTestDate.value,
        time = timeToSave,
        details = classTestSyllabus.value
    )
    // Runs only after both writes return.
    onSuccess()
}
