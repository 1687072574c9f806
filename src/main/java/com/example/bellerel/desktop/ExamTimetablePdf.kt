/*
 * Builds an exam timetable PDF and opens it in the system viewer. Rows come from either main exams
 * or class tests and are mapped into the shared Row shape, with "-" filling any blank value.
 * createAndOpen then fetches the school name, asks the user where to save, writes the PDF with
 * iText and tries to open the file. The save dialog appears only after the name fetch, and nothing
 * is written when there are no rows or the dialog is cancelled.
 */
package com.example.bellerel.desktop

import com.itextpdf.kernel.colors.ColorConstants
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine
import com.itextpdf.layout.Document
import com.itextpdf.layout.borders.SolidBorder
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.LineSeparator
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.property.TextAlignment

import io.ktor.client.call.body
import io.ktor.client.request.get

import java.awt.Desktop
import java.io.File

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object ExamTimetablePdf {
    /**
     * One table line whose fields are already display text, with "-" standing in for blank values.
     */
    data class Row(
        val examName: String,
        val subject: String,
        val date: String,
        val time: String,
        val marks: String
    )

    fun rowsFromMainExams(exams: List<MainExamModel>): List<Row> {
        return buildList {
            exams.forEach { exam ->
                val name = exam.resultName.ifBlank { "Exam" }
                val subjects = ExamScheduleSubjectDeduper.collapse(exam.subjects)
                // An exam with no subjects left after collapsing still yields one row of dashes,
                // so it does not disappear from the timetable.
                if (subjects.isEmpty()) {
                    add(Row(name, "-", "-", "-", "-"))
                } else {
                    subjects.forEach { s ->
                        add(
                            Row(
                                examName = name,
                                subject = s.subjectName.ifBlank { "-" },
                                date = s.date.ifBlank { "-" },
                                time = ExamScheduleTimeFormat.displayOrDash(s.time),
                                marks = s.marks.ifBlank { "-" }
                            )
                        )
                    }
                }
            }
        }
    }

    fun rowsFromClassTests(tests: List<ClassTestModel>): List<Row> {
        // Only the first component of the collapse result is used. Marks are always "-" for
        // class-test rows.
        return ExamScheduleSubjectDeduper.collapseClassTests(tests).first.map { t ->
            Row(
                examName = t.examType.orEmpty().ifBlank { "Class Test" },
                subject = t.subject.orEmpty().ifBlank { "-" },
                date = t.date.orEmpty().ifBlank { "-" },
                time = ExamScheduleTimeFormat.displayOrDash(t.time),
                marks = "-"
            )
        }
    }

    suspend fun createAndOpen(
        schoolId: String,
        authToken: String,
        className: String,
        section: String,
        examType: String,
        rows: List<Row>
    ): File? {
        // Empty input returns null before any network call or dialog runs, so no empty PDF is
        // produced.
        if (rows.isEmpty()) return null
        val schoolName = fetchSchoolName(schoolId, authToken)
        // A null here means the user dismissed the save dialog, and the method returns null
        // without writing anything.
        val file = suggestSaveFile(className, section) ?: return null
        writePdf(file, schoolName, className, section, examType, rows)
        // Opening the file is best effort: an exception or an unsupported desktop is swallowed,
        // and the saved file is still returned.
        runCatching {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file)
            }
        }
        return file
    }

    private fun suggestSaveFile(className: String, section: String): File? {
        val ts = System.currentTimeMillis()
        // The millisecond timestamp keeps repeated exports from proposing the same name, for
        // example ExamTimetable_10_A_<millis>.pdf.
        val defaultName = "ExamTimetable_${className}_${section}_$ts.pdf"
        val chooser = JFileChooser().apply {
            dialogTitle = "Save exam timetable"
            selectedFile = File(defaultName)
            fileFilter = FileNameExtensionFilter("PDF (*.pdf)", "pdf")
        }
        // With a null parent the dialog has no owner window; any result other than approval
        // returns null.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        var out = chooser.selectedFile
        // The filter only affects which files are listed. A typed name like "term" gets ".pdf"
        // appended, while "term.PDF" is kept as it is.
        if (!out.name.endsWith(".pdf", ignoreCase = true)) {
            out = File(out.absolutePath + ".pdf")
        }
        return out
    }

    private fun writePdf(
        file: File,
        schoolName: String,
        className: String,
        section: String,
        examType: String,
        rows: List<Row>
    ) {
        val writer = PdfWriter(file)
        val pdf = PdfDocument(writer)
        val doc = Document(pdf, PageSize.A4)
        doc.setMargins(36f, 36f, 36f, 36f)

        doc.add(
            Paragraph(schoolName)
                .setBold()
                .setFontSize(18f)
                .setTextAlignment(TextAlignment.CENTER)
        )
        doc.add(
            Paragraph("EXAM TIMETABLE")
                .setBold()
                .setFontSize(13f)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(ColorConstants.DARK_GRAY)
        )
        doc.add(
            Paragraph("$examType  ·  Class $className-$section")
                .setFontSize(11f)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(ColorConstants.GRAY)
        )
        doc.add(
            LineSeparator(
                SolidLine(1f).apply { setColor(ColorConstants.LIGHT_GRAY) }
            )
        )
        doc.add(Paragraph("\n"))

        // These are relative widths for the five columns, stretched across the full usable page
        // width. Subject gets the largest share and Marks the smallest.
        val table = Table(floatArrayOf(1.4f, 1.6f, 1.2f, 1.0f, 0.8f))
            .useAllAvailableWidth()

        table.addCell(headerCell("Exam"))
        table.addCell(headerCell("Subject"))
        table.addCell(headerCell("Date"))
        table.addCell(headerCell("Time"))
        table.addCell(headerCell("Marks"))

        // Cells fill the table left to right, so the five adds for each row must stay in the same
        // order as the headers.
        rows.forEach { r ->
            table.addCell(valueCell(r.examName))
            table.addCell(valueCell(r.subject))
            table.addCell(valueCell(r.date))
            table.addCell(valueCell(r.time))
            table.addCell(valueCell(r.marks))
        }
        doc.add(table)

        doc.add(Paragraph("\nGenerated by SchoolSathi Pro").setFontSize(9f).setFontColor(ColorConstants.GRAY).setTextAlignment(TextAlignment.CENTER))
        // Closing the document also closes the PdfDocument and its writer. Until then the file on
        // disk is not a complete PDF.
        doc.close()
    }

    private fun headerCell(text: String): Cell = Cell()
        .add(Paragraph(text).setBold().setFontSize(10f).setFontColor(ColorConstants.WHITE))
        .setBackgroundColor(ColorConstants.DARK_GRAY)
        .setBorder(SolidBorder(ColorConstants.WHITE, 0.5f))

    private fun valueCell(text: String): Cell = Cell()
        .add(Paragraph(text.ifBlank { "-" }).setFontSize(10f))
        .setBorder(SolidBorder(ColorConstants.LIGHT_GRAY, 0.5f))

    // Falls back to "School" when the request fails or the profile has no name.
    private suspend fun fetchSchoolName(schoolId: String, authToken: String): String {
        return runCatching {
            // The profile node id is resolved from the token and school id before the URL is
            // built, and the same token is sent as the auth query parameter.
            val url = "$FIREBASE_BASE_URL/${resolveSchoolProfileNodeId(authToken, schoolId)}/school_profile.json?auth=$authToken"
            httpClient.get(url).body<JsonObject?>()
                ?.get("schoolName")?.jsonPrimitive?.contentOrNull.orEmpty()
        }.getOrElse { "School" }.ifBlank { "School" }
    }
}
