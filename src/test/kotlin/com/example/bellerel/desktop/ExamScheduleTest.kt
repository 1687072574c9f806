/*
 * Tests saving and loading exam schedules, time formatting and the merging of duplicate subjects.
 * remote and write use the REST form path.json?auth=token. write parses a raw JSON string with
 * jsonConfig, so test data can be written as literals. The backend tests save through saveMainExam
 * and saveClassTest, or seed nodes in the old time format, then call loadExamSchedule. They check
 * both the returned lists and what the load wrote back to the database and to the parent view.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExamScheduleTest {
    /**
     * Returns the body as any JSON element, and null when the node holds nothing.
     */
    private suspend fun remote(path: String, token: String): JsonElement? =
        httpClient.get("$FIREBASE_BASE_URL/$path.json?auth=$token").body<JsonElement?>()

    private suspend fun write(path: String, token: String, json: String) {
        httpClient.put("$FIREBASE_BASE_URL/$path.json?auth=$token") {
            contentType(ContentType.Application.Json)
            setBody(jsonConfig.parseToJsonElement(json))
        }
    }

    @Test
    fun aMainExamAndAClassTestSavedListBackDedupedAndTheParentViewHoldsTheLatestSchedule() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("exams@school.test").let { it.uid to it.token }
        runBlocking {
            write("${schoolSessionBasePath(uid)}/school_student/5/A/11", token, """{"srNo":"11","studentName":"Asha"}""")
            // The first two entries differ only in case and spacing, date format and time format,
            // so they merge into one Maths entry that keeps marks "100". The Science range becomes
            // "10:00 AM - 01:00 PM".
            val subjects = mutableStateListOf(
                SubjectModel("Maths", "10-09-2026", "9:00am"),
                SubjectModel("maths ", "10/09/2026", "09:00 AM", "100"),
                SubjectModel("Science", "12-09-2026", "10:00 am to 1:00 pm")
            )
            saveMainExam(subjects, uid, token, {}, mutableStateOf("Half Yearly"), mutableStateOf("5"), mutableStateOf("A"))
            // The same class test is saved twice. The load is expected to list it once and remove
            // the second copy remotely.
            repeat(2) {
                saveClassTest(uid, token, {}, mutableStateOf("11:00am"), mutableStateOf("5"), mutableStateOf("A"),
                    mutableStateOf("15-09-2026"), mutableStateOf("Chapters 1-3"), mutableStateOf("English"))
            }

            val (exams, tests) = loadExamSchedule(uid, token, "5", "A")
            assertEquals(listOf("Half Yearly"), exams.map { it.resultName })
            assertEquals(
                listOf(Triple("Maths", "09:00 AM", "100"), Triple("Science", "10:00 AM - 01:00 PM", "")),
                exams.single().subjects!!.map { Triple(it.subjectName, it.time, it.marks) }
            )
            assertEquals(listOf("English" to "11:00 AM"), tests.map { it.subject to it.time })
            // The second copy of the class test is gone from the database too.
            assertEquals(1, (remote("${schoolSessionBasePath(uid)}/Exam/class_test", token) as JsonObject).size)

            // The parent view is stored under uid/parent_view/<SR No.> and holds the class test,
            // the last schedule saved.
            val latest = remote("$uid/parent_view/11/latest_exam_schedule", token)!!.jsonObject
            assertEquals("Class Test", latest["examType"]?.jsonPrimitive?.content)
            assertEquals("English", latest["examTitle"]?.jsonPrimitive?.content)
            assertEquals("Chapters 1-3", latest["details"]?.jsonPrimitive?.content)
        }
    }

    @Test
    fun oldTimesAreRewrittenWhenTheScheduleLoads() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("times@school.test").let { it.uid to it.token }
        runBlocking {
            val base = schoolSessionBasePath(uid)
            write("$base/school_student/6/B/21", token, """{"srNo":"21"}""")
            write("$uid/parent_view/21/latest_exam_schedule", token, """{"examTitle":"Art","time":"4:25pm"}""")
            // t2 belongs to class 7, so loading class 6 B must neither return it nor rewrite its
            // time.
            write("$base/Exam/class_test/t1", token, """{"className":"6","section":"B","subject":"Art","time":"4:25pm"}""")
            write("$base/Exam/class_test/t2", token, """{"className":"7","section":"B","subject":"Art","time":"4:25pm"}""")
            write("$base/Exam/Mainexam/6/B/e1", token, """{"resultName":"Annual","subjects":[{"subjectName":"Hindi","time":"9:30 am"}]}""")

            val (exams, tests) = loadExamSchedule(uid, token, "6", "B")
            assertEquals(listOf("t1"), tests.map { it.resultId })
            assertEquals("e1", exams.single().resultId)
            // The load rewrites old times into the "04:25 PM" form for this class's tests, its
            // main exam subjects and the parent view.
            assertEquals(JsonPrimitive("04:25 PM"), remote("$base/Exam/class_test/t1/time", token))
            assertEquals(JsonPrimitive("4:25pm"), remote("$base/Exam/class_test/t2/time", token))
            assertEquals(JsonPrimitive("09:30 AM"), remote("$base/Exam/Mainexam/6/B/e1/subjects/0/time", token))
            assertEquals(JsonPrimitive("04:25 PM"), remote("$uid/parent_view/21/latest_exam_schedule/time", token))
        }
    }

    @Test
    fun timesAreWrittenAsTwelveOrTwentyFourHourClocksAndRangesKeepBothEnds() {
        // Hours are zero-padded in 12-hour form. A range written with "to" is joined with " - ".
        // Text that cannot be parsed is returned unchanged.
        assertEquals("04:25 PM", ExamScheduleTimeFormat.format("4:25pm"))
        assertEquals("10:00 AM - 12:30 PM", ExamScheduleTimeFormat.format("10:00 a.m. to 12:30 p.m."))
        // An en dash range of 4:25 PM to 6:00 PM becomes "16:25 - 18:00" in 24-hour form.
        assertEquals("16:25 - 18:00", ExamScheduleTimeFormat.format24Hour("4:25 PM – 6:00 PM"))
        assertEquals("after lunch", ExamScheduleTimeFormat.format("after lunch"))
        // A picker value of 17:08 becomes "05:08 PM".
        assertEquals("05:08 PM", ExamScheduleTimeFormat.formatFromPicker(17, 8))
        // needsMigration is true only for a parseable time that is not yet in the "04:25 PM" form.
        assertTrue(ExamScheduleTimeFormat.needsMigration("4:25pm"))
        assertFalse(ExamScheduleTimeFormat.needsMigration("04:25 PM"))
        assertFalse(ExamScheduleTimeFormat.needsMigration("after lunch"))
    }

    @Test
    fun dedupeMergesOnlySameNameSameDaySameClockAndDropsNamelessSubjects() {
        // The first two entries share a name (ignoring case and spaces), a day written in two
        // formats, and a clock time, so they merge into one that keeps marks "80" and the
        // dd-MM-yyyy date. A different day or time stays separate, and a blank name is dropped.
        val unique = ExamScheduleSubjectDeduper.collapse(listOf(
            SubjectModel("Maths", "05-03-2027", "9:00am"),
            SubjectModel(" MATHS", "2027-03-05", "09:00 AM", "80"),
            SubjectModel("Maths", "06-03-2027", "09:00 AM"),
            SubjectModel("Maths", "05-03-2027", "11:00 AM"),
            SubjectModel(" ", "05-03-2027", "09:00 AM")
        ))
        assertEquals(
            listOf(Triple("05-03-2027", "09:00 AM", "80"), Triple("06-03-2027", "09:00 AM", ""), Triple("05-03-2027", "11:00 AM", "")),
            unique.map { Triple(it.date, it.time, it.marks) }
        )
        // "a" and "b" are the same test, so "a" is kept and "b" is returned in extra. Both
        // blank-subject tests are kept and not merged.
        val (tests, extra) = ExamScheduleSubjectDeduper.collapseClassTests(listOf(
            ClassTestModel(resultId = "a", subject = "Art", date = "1/2/2027", time = "9:00am"),
            ClassTestModel(resultId = "b", subject = "art", date = "01-02-2027", time = "09:00 AM"),
            ClassTestModel(resultId = "c", subject = "", date = "01-02-2027", time = "09:00 AM"),
            ClassTestModel(resultId = "d", subject = "", date = "01-02-2027", time = "09:00 AM")
        ))
        assertEquals(listOf("a", "c", "d"), tests.map { it.resultId })
        assertEquals(listOf("b"), extra)
    }
}
