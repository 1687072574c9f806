/*
 * Builds and saves a salary payslip PDF. It first fetches the school name and admin contact, then
 * asks the operator where to save the file, then writes the file and tries to open it.
 * writePayslip fills a fixed sequence of iText tables, and every row is built from the shared
 * labelCell, valueCell and sectionCell styles. All money goes through rs, which floors negative
 * amounts at zero before printing.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.SalaryErp
import com.example.eschoolrpg.shared.StaffPayslip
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

/**
 * Builds an A4 salary payslip with iText, lets the operator choose where to save it via a Swing
 * save dialog and opens it in the default PDF viewer. School name / admin contact are read from
 * the RTDB `school_profile` node.
 */
object PayslipPdf {

    /** Loads the school profile, prompts the operator for a save location, writes the PDF there, and opens it. Returns the saved file, or null if cancelled. */
    suspend fun createAndOpen(
        schoolId: String,
        authToken: String,
        staff: DesktopStaff,
        payslip: StaffPayslip
    ): File? {
        // Any failure while fetching the profile falls back to the placeholder pair, so a network
        // or parse error never stops the export.
        val profile = fetchSchoolProfile(schoolId, authToken)
        // A cancelled dialog returns null before any file is created or written.
        val target = suggestSaveFile(staff, payslip) ?: return null
        // In the profile pair, first is the school name and second is the admin contact.
        writePayslip(target, profile.first, profile.second, staff, payslip)
        // Failure to launch a viewer, or a platform without desktop support, is ignored, and the
        // already written file is still returned.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(target) }
        return target
    }

    /** Pulls schoolName and adminMobileNo from the RTDB school_profile node; falls back to placeholders. */
    private suspend fun fetchSchoolProfile(schoolId: String, authToken: String): Pair<String, String> =
        runCatching {
            // The node path comes from resolveSchoolProfileNodeId, and the auth token is sent as a
            // query parameter.
            val url = "$FIREBASE_BASE_URL/${resolveSchoolProfileNodeId(authToken, schoolId)}/school_profile.json?auth=$authToken"
            // The root may come back null, in which case both field lookups below use their
            // placeholders.
            val root = httpClient.get(url) { }.body<JsonObject?>()
            // A field that is missing, JSON null or blank becomes "School", and the admin field
            // below becomes "N/A" the same way.
            val name = root?.get("schoolName")?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank { "School" }
            val admin = root?.get("adminMobileNo")?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank { "N/A" }
            name to admin
        }.getOrDefault("School" to "N/A")

    /** Shows a native Swing save dialog pre-filled with a suggested PDF filename. */
    private fun suggestSaveFile(staff: DesktopStaff, payslip: StaffPayslip): File? {
        // A null or blank id and a blank month get fixed fallbacks. For example, id "S12" with a
        // blank month suggests "Payslip_S12_month.pdf".
        val staffId = staff.id.orEmpty().ifBlank { "staff" }
        val month = payslip.month.ifBlank { "month" }
        val suggestedName = "Payslip_${staffId}_${month}.pdf"
        val chooser = JFileChooser().apply {
            dialogTitle = "Save Salary Payslip"
            // A bare relative name only pre-fills the filename field, and the chooser resolves it
            // against its current directory.
            selectedFile = File(suggestedName)
            // The filter only limits which files are listed and does not enforce the extension,
            // which is why the name is checked below.
            fileFilter = FileNameExtensionFilter("PDF (*.pdf)", "pdf")
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val chosen = chooser.selectedFile
        // The extension check ignores case, so "slip.PDF" is kept as is, while "slip" becomes
        // "slip.pdf" in the same directory.
        return if (chosen.name.endsWith(".pdf", ignoreCase = true)) chosen
        else File(chosen.absolutePath + ".pdf")
    }

    private fun writePayslip(
        target: File,
        schoolName: String,
        adminMobile: String,
        staff: DesktopStaff,
        payslip: StaffPayslip
    ) {
        val pdf = PdfDocument(PdfWriter(target))
        // The page size is set before the Document is created, so layout pages use A4.
        pdf.defaultPageSize = PageSize.A4
        val document = Document(pdf)

        // A blank stored number is replaced by one generated from the payment time. The generated
        // number only appears in this PDF and is not saved back.
        val payslipNo = payslip.payslipNo.ifBlank { SalaryErp.generatePayslipNo(SalaryErp.paymentMillis(payslip)) }

        // Header
        document.add(Paragraph(schoolName).setBold().setFontSize(18f).setTextAlignment(TextAlignment.CENTER))
        document.add(
            Paragraph("SALARY PAYSLIP").setBold().setFontSize(13f).setTextAlignment(TextAlignment.CENTER)
                .setFontColor(ColorConstants.DARK_GRAY)
        )
        document.add(Paragraph("Admin Contact: $adminMobile").setFontSize(10f).setTextAlignment(TextAlignment.CENTER))
        document.add(LineSeparator(SolidLine(1f).apply { color = ColorConstants.LIGHT_GRAY }))

        // Meta block
        val metaTable = Table(floatArrayOf(1f, 1f, 1f, 1f)).useAllAvailableWidth()
        metaTable.addCell(labelCell("Payslip No."))
        metaTable.addCell(valueCell(payslipNo))
        metaTable.addCell(labelCell("Month"))
        metaTable.addCell(valueCell(SalaryErp.formatMonthLabel(payslip.month)))
        metaTable.addCell(labelCell("Payment Date"))
        metaTable.addCell(valueCell(SalaryErp.formatDate(SalaryErp.paymentMillis(payslip))))
        metaTable.addCell(labelCell("Status"))
        metaTable.addCell(valueCell(SalaryErp.statusOf(payslip)))
        document.add(metaTable)

        // Employee
        val employeeTable = Table(floatArrayOf(1f, 2f)).useAllAvailableWidth()
        // The section title is one cell spanning both columns, so label/value pairs start on the
        // next row.
        employeeTable.addCell(sectionCell("Employee Details", cols = 2))
        employeeTable.addCell(labelCell("Name")); employeeTable.addCell(valueCell(staff.name.orEmpty()))
        employeeTable.addCell(labelCell("Designation")); employeeTable.addCell(valueCell(staff.designation.orEmpty()))
        employeeTable.addCell(labelCell("Mobile")); employeeTable.addCell(valueCell(staff.mobileNo.orEmpty()))
        employeeTable.addCell(labelCell("Paid / Working days"))
        // This row shows paid days over working days, for example "26 / 30".
        employeeTable.addCell(valueCell("${payslip.paidDays} / ${payslip.workingDays}"))
        document.add(employeeTable)

        // Earnings
        val earningsTable = Table(floatArrayOf(2f, 1f)).useAllAvailableWidth()
        earningsTable.addCell(sectionCell("Earnings", cols = 2))
        addAmt(earningsTable, "Basic", payslip.basic)
        addAmt(earningsTable, "HRA", payslip.hra)
        addAmt(earningsTable, "Transport", payslip.transport)
        addAmt(earningsTable, "Other allowance", payslip.otherAllowance)
        addAmt(earningsTable, "Bonus", payslip.bonus)
        // Gross comes from SalaryErp.proratedGross rather than from adding up the rows above, so
        // it can differ from their visible sum.
        addAmt(earningsTable, "Gross (prorated)", SalaryErp.proratedGross(payslip))
        document.add(earningsTable)

        // Deductions
        val deductionsTable = Table(floatArrayOf(2f, 1f)).useAllAvailableWidth()
        deductionsTable.addCell(sectionCell("Deductions", cols = 2))
        addAmt(deductionsTable, "PF", payslip.pf)
        addAmt(deductionsTable, "ESI", payslip.esi)
        addAmt(deductionsTable, "Tax", payslip.tax)
        addAmt(deductionsTable, "Other deduction", payslip.otherDeduction)
        addAmt(deductionsTable, "Fine", payslip.fine)
        addAmt(deductionsTable, "Advance", payslip.advance)
        addAmt(deductionsTable, "Concession", payslip.concession)
        // The total is SalaryErp.statutory plus fine, advance and concession, each floored at
        // zero. For example, statutory 1200, fine -50, advance 500 and concession 0 give 1700.
        addAmt(deductionsTable, "Total deductions",
            SalaryErp.statutory(payslip) + payslip.fine.coerceAtLeast(0.0) +
                payslip.advance.coerceAtLeast(0.0) + payslip.concession.coerceAtLeast(0.0))
        document.add(deductionsTable)

        // Payment
        val paymentTable = Table(floatArrayOf(1f, 2f)).useAllAvailableWidth()
        paymentTable.addCell(sectionCell("Payment", cols = 2))
        // Because rs floors at zero, a negative net payable or pending amount prints as "Rs 0.00".
        paymentTable.addCell(labelCell("Net payable")); paymentTable.addCell(valueCell(rs(SalaryErp.netPayable(payslip))))
        paymentTable.addCell(labelCell("Paid amount")); paymentTable.addCell(valueCell(rs(payslip.paidAmount)))
        paymentTable.addCell(labelCell("Pending")); paymentTable.addCell(valueCell(rs(SalaryErp.pendingOf(payslip))))
        paymentTable.addCell(labelCell("Payment mode")); paymentTable.addCell(valueCell(payslip.paymentMode))
        // The Notes row is added only when the notes have visible text.
        if (payslip.notes.isNotBlank()) {
            paymentTable.addCell(labelCell("Notes")); paymentTable.addCell(valueCell(payslip.notes))
        }
        document.add(paymentTable)

        document.add(
            Paragraph("\nThis is a computer generated payslip.")
                .setTextAlignment(TextAlignment.CENTER).setFontSize(10f).setFontColor(ColorConstants.GRAY)
        )
        // The run of spaces places both signatory labels on one line, one left and one further
        // right.
        document.add(
            Paragraph("\n\nEmployee Signatory                        Authorized Signatory")
                .setFontSize(10f).setFontColor(ColorConstants.DARK_GRAY)
        )

        // Closing the document finishes and releases the output file, and the PDF is incomplete
        // until this runs.
        document.close()
    }

    /**
     * Each call fills exactly one row of a two-column table, label first and then value, since
     * cells are laid out left to right.
     */
    private fun addAmt(table: Table, label: String, value: Double) {
        table.addCell(labelCell(label)); table.addCell(valueCell(rs(value)))
    }

    /**
     * Negative values print as zero and others are rounded to two decimals. For example, -12.5
     * gives "Rs 0.00" and 1234.5 gives "Rs 1234.50".
     */
    private fun rs(value: Double): String = "Rs " + "%.2f".format(value.coerceAtLeast(0.0))

    private fun labelCell(text: String): Cell =
        Cell().add(Paragraph(text).setBold().setFontSize(10f)).setBackgroundColor(ColorConstants.LIGHT_GRAY)
            .setBorder(SolidBorder(ColorConstants.WHITE, 1f))

    /**
     * Blank text is shown as "-", so empty staff fields or an empty payment mode still produce a
     * visible cell.
     */
    private fun valueCell(text: String): Cell =
        Cell().add(Paragraph(text.ifBlank { "-" }).setFontSize(10f))
            .setBorder(SolidBorder(ColorConstants.LIGHT_GRAY, 0.5f))

    /**
     * The cell is one row high and spans cols columns, and every caller passes 2 to cover a full
     * table row.
     */
    private fun sectionCell(text: String, cols: Int): Cell =
        Cell(1, cols).add(Paragraph(text).setBold().setFontSize(11f).setFontColor(ColorConstants.WHITE))
            .setBackgroundColor(ColorConstants.GRAY).setTextAlignment(TextAlignment.CENTER)
}
