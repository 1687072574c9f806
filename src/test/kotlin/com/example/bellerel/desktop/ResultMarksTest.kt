package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ResultMarksTest {
    @Test
    fun marksSavedForASubjectReadBackAndTheParentViewSummaryHoldsThem() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("marks@school.test").let { it.uid to it.token }
        val exam = MainExamModel(resultName = "Half Yearly", className = "5", section = "A", key = "e1", resultId = "e1")
        val students = listOf(Student(srNo = "1", studentName = "Asha"), Student(srNo = "2", studentName = "Bina"))
        runBlocking {
            saveMainExamMarks(uid, token, exam, "5", "A", "Maths", 100, mapOf("1" to "78", "2" to "91.5"))
            saveMainExamMarks(uid, token, exam, "5", "A", "Social Science", 50, mapOf("1" to "40"))

            assertEquals(mapOf("1" to "78", "2" to "91.5"), loadMainExamMarks(uid, token, "e1", "Maths", students))
            assertEquals(mapOf("1" to "40"), loadMainExamMarks(uid, token, "e1", "Social Science", students))
            val summary = httpClient.get("$FIREBASE_BASE_URL/$uid/parent_view/1/main_exam_results/e1/summary.json?auth=$token")
                .body<JsonObject>()
            assertEquals("118", summary["totalObtainedMarks"]?.jsonPrimitive?.content)
            assertEquals("150", summary["totalMaxMarks"]?.jsonPrimitive?.content)
        }
    }

    @Test
    fun marksKeepDigitsAndOneNumberWithinTheMaximumAndNeedAnSrNo() {
        val entered = mutableListOf<Pair<String, String>>()
        val handler = MarksChangeHandler(Student(srNo = "7"), 100) { srNo, text -> entered += srNo to text }
        listOf("8a5", "101", "4.5.6", "99.5", "").forEach(handler)
        MarksChangeHandler(Student(srNo = " "), 100) { srNo, text -> entered += srNo to text }("50")
        MarksChangeHandler(Student(srNo = "8"), null) { srNo, text -> entered += srNo to text }("150")
        assertEquals(listOf("7" to "85", "7" to "99.5", "7" to "", "8" to "150"), entered)
    }
}
