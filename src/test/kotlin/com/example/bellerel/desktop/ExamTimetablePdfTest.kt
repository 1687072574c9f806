/*
 * Renders an exam timetable PDF and reads its text back to check that the school header, column
 * titles and every exam's subjects, dates and times are there. The rows come from
 * rowsFromMainExams. The test reaches writePdf through reflection, and OpenPDF's extractor reads
 * each page. The checks confirm only that each string is present, not its order or position.
 */
package com.example.bellerel.desktop

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class ExamTimetablePdfTest {
    @Test
    fun timetableOfTwoExamsHoldsHeaderSubjectsDatesAndTimes() {
        val exams = listOf(
            MainExamModel(resultName = "Half Yearly", className = "5", section = "A", subjects = listOf(
                SubjectModel("Maths", "10-09-2026", "09:00 AM - 12:00 PM"),
                SubjectModel("Science", "12-09-2026", "10:00 AM - 01:00 PM")
            )),
            MainExamModel(resultName = "Annual", className = "5", section = "A", subjects = listOf(
                SubjectModel("English", "15-03-2027", "09:30 AM - 12:30 PM")
            ))
        )
        val rows = ExamTimetablePdf.rowsFromMainExams(exams)
        val file = File(Files.createTempDirectory("timetable").toFile(), "t.pdf")
        // getDeclaredMethod matches on erased parameter types, so the row list is given as List.
        // Setting isAccessible lets a non-public method be invoked.
        val write = ExamTimetablePdf::class.java.getDeclaredMethod(
            "writePdf", File::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, List::class.java
        ).apply { isAccessible = true }
        // ExamTimetablePdf is a Kotlin object, so its single instance is the receiver passed to
        // invoke.
        write.invoke(ExamTimetablePdf, file, "Green Valley School", "5", "A", "Main Exams", rows)

        val reader = PdfReader(file.absolutePath)
        // The text of all pages is joined, so a row that flows onto a later page still counts.
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        listOf(
            "Green Valley School", "EXAM TIMETABLE", "Class 5-A", "Exam", "Subject", "Date", "Time", "Marks",
            "Half Yearly", "Maths", "10-09-2026", "Science", "12-09-2026", "Annual", "English", "15-03-2027", "09:30"
        ).forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }
    }
}
