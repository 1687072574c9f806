/*
 * Checks the WhatsApp messaging path against the fixture's stub API. It covers settings stored per
 * school, the connection test, a class send with results per student, the report history, and the
 * helpers for phone numbers and placeholders. apiConfig points every call at the stub, so all of
 * these tests stay local. ObjectBox.init runs first in the tests that touch MessageReportStore.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MessagesTest {
    /**
     * The phone number id, token and base URL all come from the stub server. The template name
     * changes per test, and "en" is the language passed on.
     */
    private fun BackendFixture.apiConfig(template: String) = WhatsAppApiConfig(
        server.whatsAppPhoneNumberId(), server.whatsAppAccessToken(), "${server.baseUrl()}/v21.0", template, "en"
    )

    @Test
    fun messageSettingsAreSavedAndTheTestCallIsAnswered() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        runBlocking {
            // Loading after saving must give back the API channel type and a config equal to the
            // one saved.
            saveMessageSettings(admin.uid, admin.token, MessageChannel.WHATSAPP_API, backend.apiConfig("school_message"))
            assertEquals(VALUE_TYPE_WHATSAPP_API, loadMessageChannelType(admin.uid, admin.token))
            val config = loadWhatsAppApiConfig(admin.uid, admin.token)
            assertEquals(backend.apiConfig("school_message"), config)
            // This text is built from the stub's answer for these credentials.
            assertEquals("Connected: Stub School (+91 90000 00001)", testWhatsAppApiConnection(config))
            // With a wrong token the stub answers with an error. The connection test raises it as
            // an IllegalStateException whose message carries the error code.
            val wrong = assertThrows<IllegalStateException> { testWhatsAppApiConnection(config.copy(accessToken = "bad")) }
            assertTrue(wrong.message!!.startsWith("API error 190:"), wrong.message)
        }
    }

    @Test
    fun aClassIsMessagedThroughTheApiPastOneBadNumberAndTheReportIsKept() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin@school.test")
        ObjectBox.init()
        // The three numbers are ten digits, eleven digits with a leading zero, and one that
        // already carries +91. The first and last normalize to twelve digits starting 91. The
        // middle one does not, and it is reported as failed.
        val students = listOf(
            Student(srNo = "1", studentName = "Asha", mobileNo = "98765 43210"),
            Student(srNo = "2", studentName = "Ravi", mobileNo = "09876543210"),
            Student(srNo = "3", studentName = "Meena", mobileNo = "+91 91234 56789")
        )
        runBlocking {
            saveMessageSettings(admin.uid, admin.token, MessageChannel.WHATSAPP_API, backend.apiConfig("school_message"))
            // The {name} placeholder is filled in for each student, and "GPS" is the school name
            // passed in as the last argument.
            val result = sendClassMessage(admin.uid, admin.token, "5", "A", students, "Dear {name}, school is closed.", true, "GPS")
            assertEquals(2, result.successCount)
            assertEquals(listOf("09876543210"), result.failedNumbers)
            assertEquals(listOf("1", "3"), result.successfulSrNos)
            assertNull(result.errorMessage)

            // The stub writes each request it accepted to this file in the fixture home. That is
            // where the normalized numbers and the personalized text are checked.
            val sent = java.io.File(backend.home, "stub-data.json").readText()
            assertTrue("919876543210" in sent && "919123456789" in sent && "Dear Asha, school is closed." in sent)

            // A send produces one report, and it counts all three targets, not just the two that
            // went through.
            val report = MessageReportStore.listBySchool(admin.uid).single()
            assertEquals(2, report.successCount)
            assertEquals(3, report.targetCount)
            assertEquals("WhatsApp API", report.sendingMethod)
            // The same report is also written under the school's session path in the database.
            val remote = httpClient.get("$FIREBASE_BASE_URL/${schoolSessionBasePath(admin.uid)}/message_report.json?auth=${admin.token}")
                .body<JsonObject>()
            assertEquals(1, remote.size)
        }
    }

    @Test
    fun historyListsNewestFirstAndClears() = BackendFixture().use {
        ObjectBox.init()
        val school = "history-school"
        runBlocking {
            MessageReportStore.save(school, className = "1", section = "A", successCount = 1, failCount = 0, messageContent = "first", targetCount = 1)
            // This gives the second save a later clock time than the first, so the newest-first
            // order is not a tie.
            Thread.sleep(5)
            MessageReportStore.save(school, className = "2", section = "B", successCount = 0, failCount = 1, messageContent = "second", targetCount = 1)
        }
        assertEquals(listOf("second", "first"), MessageReportStore.listBySchool(school).map { it.messageContent })
        MessageReportStore.clearBySchool(school)
        assertEquals(emptyList<MessageReportEntity>(), MessageReportStore.listBySchool(school))
    }

    @Test
    fun templateRequiredStopsTheBatchAndHandsTheReasonOn() = BackendFixture().use { backend ->
        val students = listOf("9876543210", "9123456789", "9000000000").mapIndexed { i, m -> Student(srNo = "$i", mobileNo = m) }
        // With an empty template name, every number counts as failed and the reason comes back in
        // errorMessage. delayBetweenMs = 0 keeps the test from waiting between numbers.
        val result = runBlocking { desktopSendViaWhatsAppApi(students, "Hello", true, "", backend.apiConfig(""), delayBetweenMs = 0) }
        assertEquals(0, result.successCount)
        assertEquals(3, result.failCount)
        assertNotNull(result.errorMessage)
        assertTrue(result.errorMessage!!.contains("Template required"))
    }

    @Test
    fun phonesGetTheIndiaCodeOnlyWhenTenDigits() {
        assertEquals("919876543210", normalizeApiPhone("98765 43210", true))
        // Non-digits are dropped first, so "+91 98765-43210" becomes twelve digits and gets no
        // second prefix.
        assertEquals("919876543210", normalizeApiPhone("+91 98765-43210", true))
        // With the flag false, a ten-digit number stays as it is.
        assertEquals("9876543210", normalizeApiPhone("98765 43210", false))
        assertEquals("", normalizeApiPhone(null, true))
    }

    @Test
    fun placeholdersAreFilledFromTheStudent() {
        val student = Student(srNo = "12", studentName = "Asha", fatherName = "Raj", classes = "5", section = "A")
        // Placeholder names match regardless of case: {Name} here, {name} in the send test. A name
        // the helper does not know, like {unknown}, stays in the text unchanged.
        assertEquals(
            "Asha (SR 12) of 5-A, father Raj, from GPS {unknown}",
            personalizeWhatsAppMessage("{Name} (SR {srNo}) of {class}-{section}, father {father}, from {school} {unknown}", student, "GPS")
        )
    }
}
