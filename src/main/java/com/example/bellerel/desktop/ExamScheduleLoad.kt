package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/** The main exams of one class and section, each read through [ExamScheduleSubjectDeduper.parseMainExam]. */
internal suspend fun loadMainExams(
    schoolId: String,
    authToken: String,
    className: String,
    section: String
): List<MainExamModel> {
    val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/Mainexam/$className/$section.json?auth=$authToken"
    val json = httpClient.get(url).body<JsonObject?>() ?: return emptyList()
    return json.entries.map { (key, value) -> ExamScheduleSubjectDeduper.parseMainExam(key, value) }
}

/** The class tests of one class and section out of the school's one list; resultId is the node key. */
internal suspend fun loadClassTests(
    schoolId: String,
    authToken: String,
    className: String,
    section: String
): List<ClassTestModel> {
    val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/class_test.json?auth=$authToken"
    val json = httpClient.get(url).body<JsonObject?>() ?: return emptyList()
    return json.entries.mapNotNull { (key, value) ->
        runCatching { jsonConfig.decodeFromJsonElement<ClassTestModel>(value) }.getOrNull()?.also { it.resultId = key }
    }.filter { it.className == className && it.section == section }
}

/**
 * The exam schedule of a class as the screen lists it: times migrated, subjects and class tests
 * deduplicated, the extra copies of a class test deleted.
 */
internal suspend fun loadExamSchedule(
    schoolId: String,
    authToken: String,
    className: String,
    section: String
): Pair<List<MainExamModel>, List<ClassTestModel>> {
    val exams = loadMainExams(schoolId, authToken, className, section)
    ExamScheduleTimeMigrator.migrateMainExams(schoolId, authToken, className, section, exams)
    val tests = loadClassTests(schoolId, authToken, className, section)
    ExamScheduleTimeMigrator.migrateClassTests(schoolId, authToken, className, section, tests)
    val (uniqueTests, extraIds) = ExamScheduleSubjectDeduper.collapseClassTests(tests)
    extraIds.forEach { ExamScheduleSubjectDeduper.deleteClassTestEverywhere(schoolId, authToken, it) }
    return exams to uniqueTests
}
