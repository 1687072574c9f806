/*
 * Turns one fee payment into a saved, opened PDF receipt in a fixed order: fetch the school name
 * and contact over HTTP, ask the user where to save, write the PDF, then hand the file to the
 * system viewer. writeReceipt lays the page out top to bottom as a header and four tables, whose
 * cells all come from the three cell helpers at the end. The only derived figures are the receipt
 * number, which falls back to a generated one, and the "Next Due" row chosen by nextDueInfo. No
 * state is kept between calls.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeErp
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student
import com.itextpdf.kernel.colors.ColorConstants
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
import io.ktor.client.statement.HttpResponse
import java.awt.Desktop
import java.io.File
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds and saves a fee-payment receipt PDF for Desktop.
 *
 * Uses iText for PDF generation (school header, student details,
 * payment breakdown, next-due info, signatory footer).
 */
object FeeReceiptPdf {

    /**
     * Returns null only when the save dialog is dismissed; then nothing is written. The school
     * profile is fetched before the dialog appears, so the request runs even when the user later
     * cancels. Errors from writeReceipt are not caught here and reach the caller.
     */
    suspend fun createAndOpen(
        schoolId: String,
        authToken: String,
        student: Student,
        feeRecord: FeeRecord,
        templates: List<FeeTemplate>,
        fees: List<FeeRecord>
    ): File? {
        val schoolProfile = fetchSchoolProfile(schoolId, authToken)
        // Waits on the modal Swing dialog, so the calling coroutine blocks until the user answers.
        val file = suggestSaveFile(student, feeRecord) ?: return null
        writeReceipt(
            file = file,
            schoolName = schoolProfile.first,
            adminContact = schoolProfile.second,
            student = student,
            feeRecord = feeRecord,
            templates = templates,
            fees = fees
        )
        // Open with default system viewer
        runCatching {
            // Failures while opening the viewer are swallowed by the surrounding runCatching, so
            // the saved file is still returned.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file)
            }
        }
        return file
    }

    private suspend fun fetchSchoolProfile(schoolId: String, authToken: String): Pair<String, String> {
        // Any failure (network, parse, null body) yields the defaults "School" and "N/A"; blank
        // fields fall back to the same defaults. A cancelled caller stays cancelled.
        return runCatching {
            // The auth token is sent as the auth query parameter, and the profile node id comes
            // from resolveSchoolProfileNodeId rather than from schoolId directly.
            val url = "$FIREBASE_BASE_URL/${resolveSchoolProfileNodeId(authToken, schoolId)}/school_profile.json?auth=$authToken"
            val response: HttpResponse = httpClient.get(url)
            // A JSON null body decodes to null, which the safe calls below turn into the defaults.
            val json = response.body<JsonObject?>()
            // For example, a missing key, a JSON null or "  " all give "School"; "Green Valley" is
            // kept as is.
            val name = json?.get("schoolName")?.jsonPrimitive?.contentOrNull
                ?.ifBlank { "School" } ?: "School"
            val contact = json?.get("adminMobileNo")?.jsonPrimitive?.contentOrNull
                ?.ifBlank { "N/A" } ?: "N/A"
            name to contact
        }.getOrElse { if (it is CancellationException) throw it else "School" to "N/A" }
    }

    private fun suggestSaveFile(student: Student, fee: FeeRecord): File? {
        // A null or blank srNo becomes "student", giving names such as
        // FeeReceipt_student_<millis>.pdf. The timestamp keeps repeated receipts for one student
        // from sharing a default name.
        val srNo = student.srNo.orEmpty().ifBlank { "student" }
        val defaultName = "FeeReceipt_${srNo}_${System.currentTimeMillis()}.pdf"
        val chooser = JFileChooser().apply {
            dialogTitle = "Save Fee Receipt"
            selectedFile = File(defaultName)
            fileFilter = FileNameExtensionFilter("PDF (*.pdf)", "pdf")
        }
        val result = chooser.showSaveDialog(null)
        if (result != JFileChooser.APPROVE_OPTION) return null
        val chosen = chooser.selectedFile
        // The extension check ignores case, so "r.PDF" is kept, "r" becomes "r.pdf" and "r.txt"
        // becomes "r.txt.pdf".
        return if (chosen.name.endsWith(".pdf", ignoreCase = true)) chosen
        else File(chosen.absolutePath + ".pdf")
    }

    private fun writeReceipt(
        file: File,
        schoolName: String,
        adminContact: String,
        student: Student,
        feeRecord: FeeRecord,
        templates: List<FeeTemplate>,
        fees: List<FeeRecord>
    ) {
        // PdfWriter targets the chosen file, and document.close() at the end completes the PDF.
        val writer = PdfWriter(file)
        val pdf = PdfDocument(writer)
        val document = Document(pdf)

        // A blank stored receipt number is replaced by one generated from the payment time. The
        // same paymentMillis value also feeds the Date row below.
        val receiptNo = feeRecord.receiptNo.ifBlank {
            FeeErp.generateReceiptNo(FeeErp.paymentMillis(feeRecord))
        }
        val remaining = FeeErp.pendingOf(feeRecord)
        val nextDue = nextDueInfo(templates, fees)

        // === HEADER ===
        document.add(
            Paragraph(schoolName)
                .setBold()
                .setFontSize(18f)
                .setTextAlignment(TextAlignment.CENTER)
        )
        document.add(
            Paragraph("FEE PAYMENT RECEIPT")
                .setBold()
                .setFontSize(13f)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(ColorConstants.DARK_GRAY)
        )
        document.add(
            Paragraph("Admin Contact: $adminContact")
                .setFontSize(10f)
                .setTextAlignment(TextAlignment.CENTER)
        )
        document.add(LineSeparator(SolidLine(1f).apply { color = ColorConstants.LIGHT_GRAY }))

        // === META ROW ===
        val meta = Table(floatArrayOf(1f, 1f)).useAllAvailableWidth()
        // Two equal columns give label/value, label/value in a single row.
        meta.addCell(labelCell("Receipt No."))
        meta.addCell(valueCell(receiptNo))
        meta.addCell(labelCell("Date"))
        meta.addCell(valueCell(FeeErp.formatDate(FeeErp.paymentMillis(feeRecord))))
        document.add(meta)

        // === STUDENT DETAILS ===
        val studentTable = Table(floatArrayOf(1f, 2f)).useAllAvailableWidth()
        // The section title spans both columns, so every table starts with a full-width header row
        // followed by label/value pairs.
        studentTable.addCell(sectionCell("Student Details", 2))
        studentTable.addCell(labelCell("Student Name"))
        studentTable.addCell(valueCell(student.studentName.orEmpty()))
        studentTable.addCell(labelCell("Class/Section"))
        // The dash is always printed: a null section gives "10-", and both null give "-".
        studentTable.addCell(valueCell("${student.classes.orEmpty()}-${student.section.orEmpty()}"))
        studentTable.addCell(labelCell("SR / Roll"))
        studentTable.addCell(valueCell("${student.srNo.orEmpty()} / ${student.rollNo.orEmpty()}"))
        studentTable.addCell(labelCell("Parent Mobile"))
        studentTable.addCell(valueCell(student.mobileNo.orEmpty()))
        document.add(studentTable)

        // === PAYMENT DETAILS ===
        val payment = Table(floatArrayOf(1f, 2f)).useAllAvailableWidth()
        payment.addCell(sectionCell("Payment Details", 2))
        payment.addCell(labelCell("Fees Name"))
        payment.addCell(valueCell(feeRecord.installmentName))
        payment.addCell(labelCell("Total Amount"))
        // String.format uses the JVM default locale, so 1500.0 prints as "Rs 1500.00", but some
        // locales use a comma as the decimal mark.
        payment.addCell(valueCell("Rs ${String.format("%.2f", feeRecord.totalAmount)}"))
        // Fine and concession rows appear only for positive amounts; zero or negative values leave
        // the row out entirely.
        if (feeRecord.fineAmount > 0) {
            payment.addCell(labelCell("Fine"))
            payment.addCell(valueCell("Rs ${String.format("%.2f", feeRecord.fineAmount)}"))
        }
        if (feeRecord.concessionAmount > 0) {
            payment.addCell(labelCell("Concession"))
            payment.addCell(valueCell("Rs ${String.format("%.2f", feeRecord.concessionAmount)}"))
        }
        payment.addCell(labelCell("Paid Amount"))
        payment.addCell(valueCell("Rs ${String.format("%.2f", feeRecord.paidAmount)}"))
        payment.addCell(labelCell("Remaining"))
        // Remaining is taken from FeeErp.pendingOf rather than from the figures printed above it.
        payment.addCell(valueCell("Rs ${String.format("%.2f", remaining)}"))
        payment.addCell(labelCell("Due Date"))
        payment.addCell(valueCell(feeRecord.dueDate.ifBlank { "-" }))
        payment.addCell(labelCell("Payment Mode"))
        payment.addCell(valueCell(feeRecord.paymentMode.ifBlank { "-" }))
        if (feeRecord.notes.isNotBlank()) {
            payment.addCell(labelCell("Notes"))
            payment.addCell(valueCell(feeRecord.notes))
        }
        document.add(payment)

        // === NEXT DUE INFO ===
        val due = Table(floatArrayOf(1f, 2f)).useAllAvailableWidth()
        due.addCell(sectionCell("Next Due Information", 2))
        due.addCell(labelCell("Next Due Fees"))
        due.addCell(valueCell(nextDue.first))
        due.addCell(labelCell("Next Due Amount"))
        // A zero amount, which is the "nothing pending" result of nextDueInfo, prints as "-".
        due.addCell(valueCell(if (nextDue.second > 0) "Rs ${String.format("%.2f", nextDue.second)}" else "-"))
        document.add(due)

        // === FOOTER ===
        document.add(
            Paragraph("\nThank you for your payment.")
                .setTextAlignment(TextAlignment.CENTER)
                .setFontSize(10f)
                .setFontColor(ColorConstants.GRAY)
        )
        document.add(
            Paragraph("\n\nAuthorized Signatory                        School Stamp")
                .setFontSize(10f)
                .setFontColor(ColorConstants.DARK_GRAY)
        )

        // Closing the Document writes out the PDF, so every element must be added before this
        // call.
        document.close()
    }

    /**
     * For each named template, pending = amount minus the non-negative paid amounts of all records
     * whose installment name matches case-insensitively, floored at 0. Among templates still
     * pending, the one with the smallest score wins, where the score is overdue days if positive,
     * else 0. Because of this, any pending template that is not overdue beats an overdue one. With
     * no pending template, the result is ("-", 0.0).
     */
    private fun nextDueInfo(templates: List<FeeTemplate>, fees: List<FeeRecord>): Pair<String, Double> {
        var nextDueLabel = "-"
        var nextDueAmount = 0.0
        var lowestScore = Long.MAX_VALUE
        templates.forEach { template ->
            val name = template.feeName.trim()
            // Names are trimmed before matching, but record installment names are compared
            // untrimmed.
            if (name.isEmpty()) return@forEach
            val paidForName = fees.filter { it.installmentName.equals(name, ignoreCase = true) }
                .sumOf { it.paidAmount.coerceAtLeast(0.0) }
            val pending = (template.amount - paidForName).coerceAtLeast(0.0)
            // For example, amount 1000 with payments 400 and 700 gives max(0, -100) = 0, so the
            // template is skipped.
            if (pending <= 0) return@forEach
            val days = FeeErp.overdueDays(template.dueDate)
            val score = if (days > 0) days.toLong() else 0L
            // The comparison is strict, so on equal scores the earlier template in list order
            // wins; for example, two templates that are not overdue both score 0, and the first is
            // kept.
            if (score < lowestScore) {
                lowestScore = score
                nextDueLabel = "$name on ${template.dueDate.ifBlank { "-" }}"
                nextDueAmount = pending
            }
        }
        return nextDueLabel to nextDueAmount
    }

    /**
     * The white border on a light gray fill makes label cells look separated without drawn grid
     * lines.
     */
    private fun labelCell(text: String): Cell =
        Cell().add(Paragraph(text).setBold().setFontSize(10f))
            .setBackgroundColor(ColorConstants.LIGHT_GRAY)
            .setBorder(SolidBorder(ColorConstants.WHITE, 1f))

    /**
     * Any blank value is shown as "-", so empty student or payment fields never leave an empty
     * cell.
     */
    private fun valueCell(text: String): Cell =
        Cell().add(Paragraph(text.ifBlank { "-" }).setFontSize(10f))
            .setBorder(SolidBorder(ColorConstants.LIGHT_GRAY, 0.5f))

    /**
     * Cell(1, colSpan) means one row tall and colSpan columns wide; callers pass 2 to match the
     * two-column tables.
     */
    private fun sectionCell(text: String, colSpan: Int): Cell =
        Cell(1, colSpan).add(
            Paragraph(text)
                .setBold()
                .setFontSize(11f)
                .setFontColor(ColorConstants.WHITE)
        ).setBackgroundColor(ColorConstants.GRAY)
            .setTextAlignment(TextAlignment.CENTER)
}
