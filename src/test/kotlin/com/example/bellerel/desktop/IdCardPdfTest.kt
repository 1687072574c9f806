/*
 * Prints ID card sheets through the non-public writeIdCardSheet and reads them back to count pages
 * and collect text. The student test saves students and a school profile, sets the academic
 * session, maps people through IdCardFieldOptions and prints the maroon template. The staff test
 * saves staff under the school, loads them with loadIdCardStaff and prints the teal template with
 * no school profile. Both tests check one page per person and the expected printed text.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class IdCardPdfTest {
    /**
     * A Kotlin top-level function compiles to a static method on the IdCardPdfKt class, so it is
     * looked up by name and invoked with a null receiver.
     */
    private val writeSheet = Class.forName("com.example.bellerel.desktop.IdCardPdfKt").declaredMethods
        .single { it.name == "writeIdCardSheet" }.apply { isAccessible = true }

    private fun sheet(school: IdCardSchoolInfo, people: List<IdCardPersonInfo>, template: String): Pair<Int, String> {
        val file = File(Files.createTempDirectory("idcards").toFile(), "cards.pdf")
        writeSheet.invoke(null, file, school, people, template)
        val reader = PdfReader(file.absolutePath)
        // Returns the page count together with the text of all pages joined.
        return reader.numberOfPages to (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
    }

    @Test
    fun studentIdCardsHaveOnePageAStudentAndTheMaroonCardPrintsTheSelectedSession() = BackendFixture().use { backend ->
        ObjectBox.init()
        // Set before printing, so the maroon template's session line reads this value.
        desktopConfig.setProperty("academic.session", "2030-31")
        val (uid, token) = backend.signIn("idcards@school.test").let { it.uid to it.token }
        val (profile, students) = runBlocking {
            listOf("101" to "Asha Verma", "102" to "Bina Rao", "103" to "Chetan Das").forEach { (sr, name) ->
                StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = sr, studentName = name, classes = "5", section = "A"), true, false)
            }
            httpClient.put("$FIREBASE_BASE_URL/$uid/school_profile.json?auth=$token") {
                contentType(ContentType.Application.Json)
                setBody(FullSchoolProfile(schoolName = "Green Valley School"))
            }
            // The profile and the students are both read back through the app's loaders rather
            // than taken from the values written.
            loadFullSchoolProfile(uid, token) to StudentDataSync.getStudents(uid, "5", "A", token)
        }
        val fields = IdCardFieldOptions()
        val (pages, text) = sheet(profile.toIdCardSchool("5-A"), students.map { it.toIdCardPerson(fields) }, IdCardTemplates.MAROON_ACADEMIC)
        // Three students give three pages.
        assertEquals(3, pages)
        listOf("Green Valley School", "Asha Verma", "Bina Rao", "Chetan Das", "Academic Session 2030-31")
            .forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }
    }

    @Test
    fun teacherCardsComeFromTheSchoolsStaffAndHorizonTealPrintsTheBadge() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("staffcards@school.test").let { it.uid to it.token }
        val staff = runBlocking {
            listOf("st1" to "Meera Iyer", "st2" to "Ravi Kumar").forEach { (id, name) ->
                httpClient.put("$FIREBASE_BASE_URL/staffs/$id.json?auth=$token") {
                    contentType(ContentType.Application.Json)
                    setBody(IdCardStaff(schoolId = uid, name = name, designation = "Teacher"))
                }
            }
            loadIdCardStaff(uid, token)
        }
        // toIdCardSchool is called on a null profile and still yields school info labelled Staff.
        val (pages, text) = sheet(null.toIdCardSchool("Staff"), staff.map { it.toIdCardPerson() }, IdCardTemplates.HORIZON_TEAL)
        assertEquals(2, pages)
        // The staff id appears on the card, and the designation prints in capitals.
        listOf("Meera Iyer", "Ravi Kumar", "st1", "TEACHER").forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }
        // The template's name is not printed on the card.
        assertFalse(text.contains("HORIZON"))
    }
}
