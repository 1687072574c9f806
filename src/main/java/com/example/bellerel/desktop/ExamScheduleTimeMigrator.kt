/*
 * Cleans up stored exam schedule data for one class and section, then runs a class-wide time
 * migration. For main exams, duplicate subjects in each exam are collapsed, and the original and
 * unique lists go to the deduper to be saved. For class tests, times that need migration are
 * reformatted and uploaded one by one. Both methods change the passed models in place and always
 * end with the class-level migration, even if every item was skipped.
 */
package com.example.bellerel.desktop

import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonPrimitive

internal object ExamScheduleTimeMigrator {
    suspend fun migrateMainExams(
        schoolId: String,
        authToken: String,
        className: String,
        section: String,
        exams: List<MainExamModel>,
    ) {
        exams.forEach { exam ->
            val examKey = exam.key.ifBlank { exam.resultId }
            if (examKey.isBlank()) return@forEach

            // Copies are taken before collapsing so the deduper can compare the old list with the
            // unique one; a null subject list becomes empty.
            val originalSubjects = exam.subjects.orEmpty().map { it.copy() }
            exam.subjects = ExamScheduleSubjectDeduper.collapse(exam.subjects)
            ExamScheduleSubjectDeduper.persistUniqueSubjects(
                schoolId = schoolId,
                authToken = authToken,
                className = className,
                section = section,
                examKey = examKey,
                original = originalSubjects,
                unique = exam.subjects.orEmpty(),
            )
        }
        DesktopParentViewHelper.migrateLatestExamScheduleTimesForClass(
            schoolId,
            authToken,
            className,
            section
        )
    }

    suspend fun migrateClassTests(
        schoolId: String,
        authToken: String,
        className: String,
        section: String,
        tests: List<ClassTestModel>,
    ) {
        tests.forEach { test ->
            val testId = test.resultId.orEmpty()
            // Tests without an id, or whose time is already in the new format, are neither changed
            // nor uploaded.
            if (testId.isBlank() || !ExamScheduleTimeFormat.needsMigration(test.time)) return@forEach
            val fixedTime = ExamScheduleTimeFormat.format(test.time)
            test.time = fixedTime
            // Upload failures are ignored; the local model already holds the new time.
            runCatching {
                httpClient.put {
                    // Targets only the time child of the test node, so a PUT replaces that one
                    // value and leaves the other test fields alone.
                    url(
                        "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/class_test/$testId/time.json?auth=$authToken"
                    )
                    contentType(ContentType.Application.Json)
                    setBody(JsonPrimitive(fixedTime))
                }
            }
        }
        DesktopParentViewHelper.migrateLatestExamScheduleTimesForClass(
            schoolId,
            authToken,
            className,
            section
        )
    }
}
