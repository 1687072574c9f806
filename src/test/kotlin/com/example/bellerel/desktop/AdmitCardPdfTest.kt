/*
 * An end-to-end check of admit card output against BackendFixture. It signs in, stores two class 5
 * A students and a "Half Yearly" exam with two subjects, then reads both back through the app's
 * own loaders. AdmitCardPdf's non-public write method is called through reflection to render a
 * PDF. The test then asserts that the school, exam, student names, subjects, formatted time and
 * instruction all appear in the extracted text.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.example.eschoolrpg.shared.Student
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class AdmitCardPdfTest {
    @Test
    fun theAdmitCardsOfAClassHoldEachStudentsNameAndTheExamSubjects() = BackendFixture().use { backend ->
        ObjectBox.init()
        // The signed-in uid and token are used both for writing and for reading back.
        val (uid, token) = backend.signIn("admit@school.test").let { it.uid to it.token }
        val file = File(Files.createTempDirectory("admit").toFile(), "cards.pdf")
        runBlocking {
            listOf("101" to "Asha Verma", "102" to "Bina Rao").forEach { (sr, name) ->
                StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = sr, studentName = name, classes = "5", section = "A"), true, false)
            }
            val subjects = mutableStateListOf(SubjectModel("Mathematics", "10-09-2026", "9:00am"), SubjectModel("Science", "12-09-2026", "10:00am"))
            saveMainExam(subjects, uid, token, {}, mutableStateOf("Half Yearly"), mutableStateOf("5"), mutableStateOf("A"))

            // single() fails the test unless exactly one exam exists for class 5 A.
            val exam = loadAdmitCardExams(uid, token, "5", "A").single()
            val students = fetchStudentsFromFirebase(uid, "5", "A", token)
            // write is not public, so it is looked up by name; single() requires exactly one
            // method with that name.
            val write = AdmitCardPdf::class.java.declaredMethods.single { it.name == "write" }.apply { isAccessible = true }
            // write is a suspend function, so it takes a continuation as its last argument. This
            // call supplies the current one, and runBlocking waits if write suspends.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                write.invoke(
                    AdmitCardPdf, file, "Green Valley School", "12 Hill Road", "5", "A", exam.resultName, exam.subjects,
                    students, listOf("Bring your admit card"), AdmitCardStyle.MAROON_ACADEMIC, AdmitCardPrintOptions(), continuation
                )
            }
        }
        // Text is gathered from every page, since the two students' cards may land on different
        // pages.
        val reader = PdfReader(file.absolutePath)
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        // "09:00 AM" checks that the stored "9:00am" is printed in reformatted form.
        listOf("Green Valley School", "Half Yearly", "Asha Verma", "Bina Rao", "Mathematics", "Science", "09:00 AM", "Bring your admit card")
            .forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }
    }
}
