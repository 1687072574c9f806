/*
 * Stores one day's attendance marks and one message report for class 5-A, then checks the single
 * overview row loadOverviewRows builds from them and the roster. The marks are written under
 * today's path in the school's session, because the row is computed for the current day.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.text.SimpleDateFormat
import java.util.Date

class OverviewTest {
    @Test
    fun todaysRowCountsARegisterMarkAFaceMarkAnAbsenceAndTheMessages() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        ObjectBox.init()
        val now = Date()
        // The path is the year and month as a folder, then the day as dd-MM-yyyy, which matches
        // today's attendance path.
        val day = "${SimpleDateFormat("yyyy/MM").format(now)}/${SimpleDateFormat("dd-MM-yyyy").format(now)}"
        val marks = """{"5": {"A": {
            "11": {"n": "Asha", "s": "Present", "m": "Register", "t": 1},
            "12": {"n": "Ravi", "s": "Present", "m": "Desktop Face", "t": 2},
            "13": {"n": "Meena", "s": "Absent", "m": "Register", "t": 3}}}}"""
        // The roster has four students. Three of them have marks, and 14 has none.
        val students = (11..14).map { Student(srNo = "$it", classes = "5", section = "A") }
        runBlocking {
            httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(admin.uid)}/attendance/$day.json?auth=${admin.token}") {
                contentType(ContentType.Application.Json)
                setBody(Json.parseToJsonElement(marks) as JsonObject)
            }
            MessageReportStore.save(admin.uid, className = "5", section = "A", successCount = 3, failCount = 1, messageContent = "Holiday", targetCount = 4)
            val rows = loadOverviewRows(admin.uid, admin.token, mapOf(OverviewClassKey("5", "A") to students))
            // The row shows 4 on the roster and 2 present. The 3/4 is the report's success count
            // over its target count.
            assertEquals(listOf(OverviewRow("5", "A", 4, "2", "1", "1", "3/4")), rows)
        }
    }
}
