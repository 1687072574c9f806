/*
 * Covers main exam marks: saving them per subject, reading them back, the summary per student kept
 * under parent_view, and the filter applied while marks are typed. The second test puts a proxy
 * between the app and the fixture's database that fails reads of the subjects list. It then checks
 * that a save made during that failure leaves the existing summary as it was. The app finds the
 * database through the properties file in the fixture home, which is how the proxy is swapped in.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import com.sun.net.httpserver.HttpServer
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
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
            // Each subject is saved with its own maximum: Maths out of 100, and Social Science out
            // of 50 for student 1 only.
            saveMainExamMarks(uid, token, exam, "5", "A", "Maths", 100, mapOf("1" to "78", "2" to "91.5"))
            saveMainExamMarks(uid, token, exam, "5", "A", "Social Science", 50, mapOf("1" to "40"))

            assertEquals(mapOf("1" to "78", "2" to "91.5"), loadMainExamMarks(uid, token, "e1", "Maths", students))
            assertEquals(mapOf("1" to "40"), loadMainExamMarks(uid, token, "e1", "Social Science", students))
            // Student 1's summary adds both subjects: 78 + 40 = 118 obtained out of 100 + 50 =
            // 150.
            val summary = httpClient.get("$FIREBASE_BASE_URL/$uid/parent_view/1/main_exam_results/e1/summary.json?auth=$token")
                .body<JsonObject>()
            assertEquals("118", summary["totalObtainedMarks"]?.jsonPrimitive?.content)
            assertEquals("150", summary["totalMaxMarks"]?.jsonPrimitive?.content)
        }
    }

    /** Passes requests on to [target], but answers 503 to every read of a path ending in [failing]. */
    private fun flakyProxy(target: String, failing: String): HttpServer {
        val client = java.net.http.HttpClient.newHttpClient()
        // Port 0 lets the OS pick a free port. The test later reads the actual port back from the
        // server's address.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val uri = exchange.requestURI
                if (exchange.requestMethod == "GET" && uri.path.endsWith(failing)) {
                    // A content length of -1 sends the 503 with no body.
                    exchange.sendResponseHeaders(503, -1)
                } else {
                    // The raw path and query are forwarded unchanged, so the auth token and any
                    // encoded keys reach the database as they were sent.
                    val request = HttpRequest.newBuilder(URI.create(target + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")))
                        .method(exchange.requestMethod, HttpRequest.BodyPublishers.ofByteArray(exchange.requestBody.readBytes()))
                        .header("Content-Type", "application/json").build()
                    val body = client.send(request, HttpResponse.BodyHandlers.ofByteArray()).let { response ->
                        exchange.sendResponseHeaders(response.statusCode(), response.body().size.toLong())
                        response.body()
                    }
                    exchange.responseBody.write(body)
                }
                // Closing the exchange ends the response, both for the 503 and for the forwarded
                // case.
                exchange.close()
            }
            start()
        }
    }

    @Test
    fun aSubjectSavedWhileTheSubjectsCannotBeReadBackKeepsTheParentViewSummary() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("flaky@school.test").let { it.uid to it.token }
        val exam = MainExamModel(resultName = "Half Yearly", className = "5", section = "A", key = "e1", resultId = "e1")
        val summaryUrl = "${backend.server.baseUrl()}/$uid/parent_view/1/main_exam_results/e1/summary.json?auth=$token"
        runBlocking {
            saveMainExamMarks(uid, token, exam, "5", "A", "Maths", 100, mapOf("1" to "78"))
            // This is the summary as it stands after the first, healthy save.
            val before = httpClient.get(summaryUrl).body<JsonObject>()

            val proxy = flakyProxy(backend.server.baseUrl(), "/subjects.json")
            val settings = File(backend.home, ".eschool_rpg_desktop.properties")
            // This points every database URL in the settings file at the proxy.
            settings.writeText(settings.readText().replace(backend.server.baseUrl(), "http://127.0.0.1:${proxy.address.port}") + "\n")
            try {
                saveMainExamMarks(uid, token, exam, "5", "A", "Science", 50, mapOf("1" to "40"))
            } finally {
                // The proxy is stopped in finally so its port is released even if the save throws.
                proxy.stop(0)
            }
            // The Science save could not read the subject list, so the summary must be exactly as
            // it was before.
            assertEquals(before, httpClient.get(summaryUrl).body<JsonObject>())
        }
    }

    @Test
    fun marksKeepDigitsAndOneNumberWithinTheMaximumAndNeedAnSrNo() {
        val entered = mutableListOf<Pair<String, String>>()
        val handler = MarksChangeHandler(Student(srNo = "7"), 100) { srNo, text -> entered += srNo to text }
        // Each text goes through the handler for student 7 with a maximum of 100. "8a5" loses the
        // letter and passes as 85. "101" is over the maximum and "4.5.6" has two points, so both
        // are dropped. "99.5" passes, and "" passes through to clear the field.
        listOf("8a5", "101", "4.5.6", "99.5", "").forEach(handler)
        // A blank srNo blocks the change altogether.
        MarksChangeHandler(Student(srNo = " "), 100) { srNo, text -> entered += srNo to text }("50")
        // With no maximum set, 150 is accepted.
        MarksChangeHandler(Student(srNo = "8"), null) { srNo, text -> entered += srNo to text }("150")
        assertEquals(listOf("7" to "85", "7" to "99.5", "7" to "", "8" to "150"), entered)
    }
}
