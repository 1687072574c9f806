/*
 * Builds a PDF of admit cards, one card per student, and lets the user save it and optionally open
 * it. createAndOpen asks for a save location through a Swing file chooser. write then sorts the
 * students by roll number, downloads each photo when enabled, packs the shared and per-student
 * inputs into a CardData and passes it to card, which picks one of eight layout builders by
 * AdmitCardStyle. Each builder returns one iText Table made from the shared helpers near the end,
 * which read the AdmitCardPrintOptions flags to decide which fields appear. write adds page breaks
 * from the style's cards-per-page count before each card and closes the document after the last
 * one.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.borders.Border
import com.itextpdf.layout.borders.DashedBorder
import com.itextpdf.layout.borders.DoubleBorder
import com.itextpdf.layout.borders.SolidBorder
import com.itextpdf.layout.element.AreaBreak
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.IBlockElement
import com.itextpdf.layout.element.Image
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.property.AreaBreakType
import com.itextpdf.layout.property.HorizontalAlignment
import com.itextpdf.layout.property.TextAlignment
import com.itextpdf.layout.property.UnitValue
import com.itextpdf.layout.property.VerticalAlignment
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The only fields are fixed colours, and every method builds new iText elements on each call, so
 * no layout object is reused between cards.
 */
object AdmitCardPdf {

    // ── Colour palette ─────────────────────────────────────────────────────────
    private val NAVY = rgb(11, 31, 74)
    private val HALL_DARK = rgb(18, 18, 36)
    private val HALL_GOLD = rgb(212, 175, 55)
    private val MAROON = rgb(107, 29, 42)
    private val MAROON_SOFT = rgb(252, 242, 244)
    private val TEAL = rgb(15, 118, 110)
    private val TEAL_SOFT = rgb(240, 253, 250)
    private val BOARD = rgb(124, 63, 18)
    private val BOARD_SOFT = rgb(255, 247, 237)
    private val FOREST = rgb(20, 83, 45)
    private val FOREST_SOFT = rgb(236, 253, 245)
    private val ROYAL = rgb(30, 58, 95)
    private val GOLD = rgb(201, 162, 39)
    private val SLATE = rgb(51, 65, 85)
    private val SLATE_SOFT = rgb(241, 245, 249)
    /**
     * INK, MUTED, LINE and WHITE are not tied to one design; the shared helpers below use them for
     * body text, labels, rules and cell backgrounds in every style.
     */
    private val INK = rgb(27, 36, 48)
    private val MUTED = rgb(95, 107, 122)
    private val LINE = rgb(213, 220, 232)
    private val WHITE = rgb(255, 255, 255)

    /**
     * Returns the written file, or null when the student list is empty or the save dialog is
     * cancelled. It suspends because write downloads photos, and any exception thrown while
     * writing the PDF reaches the caller.
     */
    suspend fun createAndOpen(
        schoolName: String,
        schoolAddress: String,
        className: String,
        section: String,
        examName: String,
        subjects: List<AdmitCardSubject>,
        students: List<Student>,
        instructions: List<String>,
        style: AdmitCardStyle,
        settings: AdmitCardPrintOptions = AdmitCardPrintOptions()
    ): File? {
        // An empty list stops before any dialog or file is created, so no empty PDF is written.
        if (students.isEmpty()) {
            JOptionPane.showMessageDialog(
                null,
                "No students found for this class.",
                "Admit Card",
                JOptionPane.WARNING_MESSAGE
            )
            return null
        }

        // Null means the user cancelled the chooser, and nothing is written in that case.
        val file = suggestSaveFile(className, section) ?: return null
        write(
            file = file,
            schoolName = schoolName,
            schoolAddress = schoolAddress,
            className = className,
            section = section,
            examName = examName,
            subjects = subjects,
            students = students,
            instructions = instructions,
            style = style,
            options = settings
        )

        // Without Desktop support the file is still returned, just without the prompt to open it.
        if (!Desktop.isDesktopSupported()) return file
        val desktop = Desktop.getDesktop()
        // showOptionDialog returns the index of the chosen button, so 0 is "Open / Print" and 1 is
        // "Done". Closing the dialog gives CLOSED_OPTION (-1), which is handled like Done.
        val open = JOptionPane.showOptionDialog(
            null,
            "${students.size} hall tickets saved as:\n${file.absolutePath}\n\nDesign: ${style.displayName}",
            "Admit cards ready",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            arrayOf("Open / Print", "Done"),
            "Open / Print"
        )
        // The OPEN action is checked separately because Desktop support alone does not guarantee
        // it; desktop.open passes the PDF to the system's default viewer.
        if (open == 0 && desktop.isSupported(Desktop.Action.OPEN)) desktop.open(file)
        return file
    }

    /**
     * Shows a save dialog preset to a timestamped name in the user's Downloads folder and returns
     * the chosen file with a .pdf extension, or null on cancel. For example, class "7" and section
     * "B" suggest 7-B_AdmitCards_ followed by the current epoch milliseconds and .pdf.
     */
    private fun suggestSaveFile(className: String, section: String): File? {
        // The millisecond timestamp keeps repeated exports from suggesting the same name.
        val suggested = "${className}-${section}_AdmitCards_${System.currentTimeMillis()}.pdf"
        val chooser = JFileChooser().apply {
            dialogTitle = "Save Admit Cards PDF"
            selectedFile = File(System.getProperty("user.home") + File.separator + "Downloads", suggested)
            // The filter only narrows what the dialog lists; a typed name without the extension
            // still comes back unchanged, which is why the extension is added below.
            fileFilter = FileNameExtensionFilter("PDF (*.pdf)", "pdf")
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        var file = chooser.selectedFile
        // The extension is appended, not substituted: "cards" becomes "cards.pdf" and "cards.txt"
        // becomes "cards.txt.pdf", while "cards.PDF" is kept because the check ignores case.
        if (!file.name.endsWith(".pdf", ignoreCase = true)) file = File(file.absolutePath + ".pdf")
        return file
    }

    /**
     * Writes every card into file. Students are handled one at a time, so their photo downloads
     * run one after another and each card waits for its own photo first.
     */
    private suspend fun write(
        file: File,
        schoolName: String,
        schoolAddress: String,
        className: String,
        section: String,
        examName: String,
        subjects: List<AdmitCardSubject>,
        students: List<Student>,
        instructions: List<String>,
        style: AdmitCardStyle,
        options: AdmitCardPrintOptions
    ) {
        // The writer streams into the file as elements are added; the PDF is complete only after
        // document.close() at the end.
        val document = Document(PdfDocument(PdfWriter(FileOutputStream(file))), PageSize.A4)
        // The compact design uses narrower page margins, which leaves more room on each A4 page.
        val margin = if (style == AdmitCardStyle.SLATE_COMPACT) 22f else 28f
        document.setMargins(margin, margin, margin, margin)

        // Instructions are trimmed and cleared of blanks once here, and every card reuses the
        // result. For example, [" Bring ID ", "", "  "] becomes ["Bring ID"], and an empty result
        // hides the instructions section.
        val clean = instructions.map { it.trim() }.filter { it.isNotEmpty() }
        val perPage = style.cardsPerPage

        // Numeric roll numbers sort by value, so "3" comes before "10". Null or non-numeric values
        // such as "A12" map to Int.MAX_VALUE and go last, and because sortedBy is stable they keep
        // their input order among themselves.
        students.sortedBy { it.rollNo?.toIntOrNull() ?: Int.MAX_VALUE }
            .forEachIndexed { index, student ->
                val photo = if (options.showStudentPhoto) downloadPhoto(student.profileImageId) else null
                // Blank school and exam names fall back to generic text, while class, section and
                // address pass through unchanged.
                val d = CardData(
                    schoolName = schoolName.ifBlank { "School" },
                    schoolAddress = schoolAddress,
                    examName = examName.ifBlank { "Examination" },
                    className = className,
                    section = section,
                    student = student,
                    subjects = subjects,
                    instructions = clean,
                    photo = photo,
                    settings = options
                )
                // A new page starts before each card whose index is a multiple of perPage, except
                // the first card. With perPage 2, indices 0 and 1 share page one and index 2
                // starts page two; with perPage 1, every card after the first starts a new page.
                if (index > 0 && (perPage == 1 || index % perPage == 0)) {
                    document.add(AreaBreak(AreaBreakType.NEXT_PAGE))
                }
                // A card that does not fit in the remaining space is continued by iText on the
                // next page; only the compact design asks to be kept together.
                document.add(card(d, style))
            }
        // Closing flushes the PDF and closes the underlying output stream; without it the file
        // stays incomplete.
        document.close()
    }

    // ── Card router ────────────────────────────────────────────────────────────
    private fun card(d: CardData, style: AdmitCardStyle): Table = when (style) {
        // The when is used as an expression over the enum, so it must be exhaustive; a new
        // AdmitCardStyle value will not compile until it gets a builder here.
        AdmitCardStyle.CLASSIC_NAVY -> classicNavy(d)
        AdmitCardStyle.EXAM_HALL -> examHall(d)
        AdmitCardStyle.MAROON_ACADEMIC -> maroonAcademic(d)
        AdmitCardStyle.MODERN_TEAL -> modernTeal(d)
        AdmitCardStyle.BOARD_CERTIFICATE -> boardCertificate(d)
        AdmitCardStyle.FOREST_GREEN -> forestGreen(d)
        AdmitCardStyle.ROYAL_GOLD -> royalGold(d)
        AdmitCardStyle.SLATE_COMPACT -> slateCompact(d)
    }

    // ── 1. Classic Navy ────────────────────────────────────────────────────────
    private fun classicNavy(d: CardData): Table {
        // A one-column root with a navy frame holds a borderless content cell. That cell stacks a
        // full-width banner table and a padded body table, and the field pairs and the two-column
        // subject schedule come from identityRow and dualSubjects.
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(NAVY, 1.6f))
        val content = nb().setPadding(0f)
        val banner = full(floatArrayOf(1f))
        banner.addCell(bg(p(d.schoolName, 16f, true, WHITE, TextAlignment.CENTER), NAVY).setPadding(8f))
        // The address row is skipped when blank, so the banner has either three or four rows.
        if (d.schoolAddress.isNotBlank()) {
            banner.addCell(bg(p(d.schoolAddress, 8f, false, rgb(210, 220, 240), TextAlignment.CENTER), NAVY))
        }
        banner.addCell(bg(p("ADMIT CARD  ·  HALL TICKET", 9f, true, HALL_GOLD, TextAlignment.CENTER), NAVY))
        banner.addCell(bg(p(d.examName, 11f, true, WHITE, TextAlignment.CENTER), NAVY).setPaddingBottom(8f))
        content.add(banner)

        // Padding goes on the body only; the banner above stays flush with the frame because
        // content has zero padding.
        val inner = nb().setPadding(10f)
        // This layout passes its photo size in, and identityRow decides whether a photo column
        // appears at all.
        inner.add(identityRow(d, NAVY, w = 78f, h = 94f))
        inner.add(p("Examination Schedule", 10f, true, NAVY, TextAlignment.LEFT).setMarginTop(8f).setMarginBottom(4f))
        // This is the only design that uses the split six-column schedule.
        inner.add(dualSubjects(d, headerBg = NAVY, headerFg = WHITE))
        inner.add(instructionsBlock(d.instructions, INK))
        inner.add(signatureRow(MUTED))
        val body = full(floatArrayOf(1f))
        body.addCell(inner)
        content.add(body)
        root.addCell(content)
        return root
    }

    // ── 2. Exam hall (ticket stub + single column) ─────────────────────────────
    private fun examHall(d: CardData): Table {
        // Two columns: a narrow dark stub at 13.5% of the width and the main body at 86.5%.
        val root = full(floatArrayOf(1.35f, 8.65f)).setBorder(SolidBorder(HALL_DARK, 1.4f))
        val stub = Cell().setBackgroundColor(HALL_DARK).setBorder(Border.NO_BORDER).setPadding(10f)
            .setTextAlignment(TextAlignment.CENTER).setVerticalAlignment(VerticalAlignment.MIDDLE)
        "HALL".forEach { c -> stub.add(p(c.toString(), 14f, true, HALL_GOLD, TextAlignment.CENTER)) }
        // HALL and TICKET are added one letter per paragraph so they read vertically in the stub,
        // and this small blank paragraph separates the two words.
        stub.add(p(" ", 6f, false, HALL_GOLD, TextAlignment.CENTER))
        "TICKET".forEach { c -> stub.add(p(c.toString(), 14f, true, WHITE, TextAlignment.CENTER)) }
        if (d.settings.showRollNumber) {
            stub.add(p("ROLL", 7f, true, HALL_GOLD, TextAlignment.CENTER).setMarginTop(14f))
            // orEmpty followed by ifBlank shows an em dash for a missing or blank roll number
            // instead of an empty line.
            stub.add(p(d.student.rollNo.orEmpty().ifBlank { "—" }, 16f, true, WHITE, TextAlignment.CENTER))
        }
        // classSectionValue returns null when both class and section are hidden, and then the stub
        // shows no class line; class "7" and section "B" give "7-B".
        classSectionValue(d, "-")?.let {
            stub.add(p(it, 8f, false, rgb(200, 200, 220), TextAlignment.CENTER).setMarginTop(8f))
        }
        root.addCell(stub)

        val right = nb().setPadding(12f)
        right.add(p(d.schoolName, 14f, true, HALL_DARK, TextAlignment.LEFT))
        if (d.schoolAddress.isNotBlank()) right.add(p(d.schoolAddress, 8f, false, MUTED, TextAlignment.LEFT))
        right.add(p("${d.examName}  ·  ADMIT CARD", 10f, true, HALL_DARK, TextAlignment.LEFT).setMarginTop(4f).setMarginBottom(8f))

        // Two columns make each addKv call one label/value row, and a hidden field simply leaves
        // out its row.
        val details = full(floatArrayOf(1.6f, 3.4f))
        addKv(details, "Candidate", d.student.studentName.nz(), HALL_DARK)
        addKvIf(details, d.settings.showFatherName, "Father", d.student.fatherName.nz(), HALL_DARK)
        addKvIf(details, d.settings.showMotherName, "Mother", d.student.motherName.nz(), HALL_DARK)
        addKvIf(details, d.settings.showDob, "Date of Birth", d.student.dateOfBirth.nz(), HALL_DARK)
        addKvIf(details, d.settings.showSrNo, "SR No.", d.student.srNo.nz(), HALL_DARK)
        // Class and section share one row: the label is "Class / Sec." with a value like "7 / B"
        // when both are shown, a single-field label when only one is, and no row when neither is.
        addClassSectionKv(details, d, "Class / Sec.", " / ", HALL_DARK)
        // With a photo, the detail table sits in a 72:28 split beside it; without one, the details
        // take the full width.
        if (d.settings.showStudentPhoto) {
            val row = full(floatArrayOf(7.2f, 2.8f))
            row.addCell(nb().add(details))
            row.addCell(photoBox(d.photo, 86f, 102f, HALL_DARK))
            right.add(row)
        } else {
            right.add(details)
        }

        right.add(p("Subject-wise examination schedule", 9f, true, HALL_DARK, TextAlignment.LEFT).setMarginTop(10f).setMarginBottom(4f))
        right.add(singleSubjects(d, headerBg = HALL_DARK, headerFg = WHITE, stripe = rgb(248, 246, 236)))
        right.add(instructionsBlock(d.instructions, INK))
        right.add(signatureRow(MUTED))
        root.addCell(right)
        return root
    }

    // ── 3. Maroon academic (photo beside details) ──────────────────────────────
    private fun maroonAcademic(d: CardData): Table {
        // A double maroon border surrounds a tinted padded frame, which holds a thin-bordered
        // white body, so the card has a layered edge.
        val root = full(floatArrayOf(1f)).setBorder(DoubleBorder(MAROON, 2.4f))
        val frame = nb().setPadding(8f).setBackgroundColor(MAROON_SOFT)
        val inner = full(floatArrayOf(1f)).setBorder(SolidBorder(MAROON, 0.8f))
        val body = nb().setPadding(12f).setBackgroundColor(WHITE)

        body.add(p(d.schoolName, 16f, true, MAROON, TextAlignment.CENTER))
        if (d.schoolAddress.isNotBlank()) body.add(p(d.schoolAddress, 8f, false, MUTED, TextAlignment.CENTER))
        body.add(p("————————————————  ADMIT CARD  ————————————————", 9f, true, MAROON, TextAlignment.CENTER).setMarginTop(6f))
        body.add(p(d.examName, 12f, true, INK, TextAlignment.CENTER).setMarginBottom(10f))

        // Four equal columns fill left to right, four boxes per row, so each hidden field moves
        // the following boxes back one slot.
        val fields = full(floatArrayOf(1f, 1f, 1f, 1f))
        fields.addCell(fieldBox("Student Name", d.student.studentName.nz(), MAROON))
        addBoxIf(fields, d.settings.showRollNumber, "Roll No.", d.student.rollNo.nz(), MAROON)
        addBoxIf(fields, d.settings.showClass, "Class", d.className, MAROON)
        addBoxIf(fields, d.settings.showSection, "Section", d.section, MAROON)
        addBoxIf(fields, d.settings.showFatherName, "Father's Name", d.student.fatherName.nz(), MAROON)
        addBoxIf(fields, d.settings.showMotherName, "Mother's Name", d.student.motherName.nz(), MAROON)
        addBoxIf(fields, d.settings.showDob, "Date of Birth", d.student.dateOfBirth.nz(), MAROON)
        addBoxIf(fields, d.settings.showSrNo, "SR Number", d.student.srNo.nz(), MAROON)
        if (d.settings.showStudentPhoto) {
            val photoRow = full(floatArrayOf(7.4f, 2.6f))
            photoRow.addCell(nb().add(fields).setPaddingRight(8f))
            photoRow.addCell(photoBox(d.photo, 90f, 108f, MAROON))
            body.add(photoRow)
        } else {
            body.add(fields)
        }

        body.add(p("Paper schedule", 10f, true, MAROON, TextAlignment.LEFT).setMarginTop(10f).setMarginBottom(4f))
        body.add(singleSubjects(d, headerBg = MAROON, headerFg = WHITE, stripe = MAROON_SOFT))
        body.add(instructionsBlock(d.instructions, INK))
        body.add(signatureRow(MAROON))
        inner.addCell(body)
        frame.add(inner)
        root.addCell(frame)
        return root
    }

    // ── 4. Modern teal (split header) ───────────────────────────────────────────
    private fun modernTeal(d: CardData): Table {
        // A thin light border and a content cell with zero padding let the teal header bands reach
        // the card's edges.
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(LINE, 0.8f))
        val content = nb().setPadding(0f)
        // The school name and "HALL TICKET" share one header row at 70:30, aligned left and right.
        val header = full(floatArrayOf(7f, 3f))
        header.addCell(bg(p(d.schoolName, 15f, true, WHITE, TextAlignment.LEFT), TEAL).setPadding(12f))
        header.addCell(bg(p("HALL TICKET", 11f, true, WHITE, TextAlignment.RIGHT), TEAL).setPadding(12f))
        content.add(header)
        content.add(bg(p(d.examName, 10f, false, TEAL, TextAlignment.LEFT), TEAL_SOFT).setPadding(8f))

        val body = nb().setPadding(12f)
        // A single column of label/value rows. The combined rows merge related fields, so hiding
        // one field shortens the text instead of leaving a gap.
        val info = full(floatArrayOf(1f))
        info.addCell(modernRow("Student", d.student.studentName.nz()))
        // Each combined row is skipped entirely when its label helper returns null, which happens
        // only when every field it covers is hidden.
        addModernCombined(info, parentLabel(d), parentValue(d, "  ·  "))
        // With class, section and roll all shown, the label is "Class / Section / Roll" and the
        // value is "7 - B  ·  Roll 12".
        addModernCombined(info, classSectionRollLabel(d), classSectionRollValue(d))
        addModernCombined(info, dobSrLabel(d), dobSrValue(d))
        if (d.settings.showStudentPhoto) {
            val row = full(floatArrayOf(7.4f, 2.6f))
            row.addCell(nb().add(info).setPaddingRight(10f))
            row.addCell(photoBox(d.photo, 86f, 102f, TEAL))
            body.add(row)
        } else {
            body.add(info)
        }

        body.add(p("Papers", 10f, true, TEAL, TextAlignment.LEFT).setMarginTop(10f).setMarginBottom(4f))
        body.add(singleSubjects(d, headerBg = TEAL, headerFg = WHITE, stripe = TEAL_SOFT))
        body.add(instructionsBlock(d.instructions, INK))
        body.add(signatureRow(TEAL))
        content.add(body)
        root.addCell(content)
        return root
    }

    // ── 5. Board certificate (photo center) ─────────────────────────────────────
    private fun boardCertificate(d: CardData): Table {
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(BOARD, 2.2f))
        val body = nb().setPadding(16f).setBackgroundColor(BOARD_SOFT)

        // Three columns at 1:8:1. The outer cells are cornerMark decorations drawn with top and
        // left rules, and the middle cell holds the centred heading.
        val top = full(floatArrayOf(1f, 8f, 1f))
        top.addCell(cornerMark())
        top.addCell(nb()
            .add(p(d.schoolName, 15f, true, BOARD, TextAlignment.CENTER))
            .add(p(d.schoolAddress, 8f, false, MUTED, TextAlignment.CENTER))
            .add(p("ADMIT CARD", 18f, true, BOARD, TextAlignment.CENTER).setMarginTop(6f))
            .add(p(d.examName, 11f, true, INK, TextAlignment.CENTER)))
        top.addCell(cornerMark())
        body.add(top)

        if (d.settings.showStudentPhoto) {
            // Empty cells at 3:2:3 on either side centre the photo on the card.
            val photoRow = full(floatArrayOf(3f, 2f, 3f))
            photoRow.addCell(nb())
            photoRow.addCell(photoBox(d.photo, 92f, 110f, BOARD).setHorizontalAlignment(HorizontalAlignment.CENTER))
            photoRow.addCell(nb())
            body.add(photoRow)
        }

        // A two-column grid of dashed, centred pairs. The candidate pair is always present, and
        // the others depend on the options and fill the grid row by row.
        val grid = full(floatArrayOf(1f, 1f)).setMarginTop(10f)
        grid.addCell(centerPair("Candidate", d.student.studentName.nz(), BOARD))
        addPairIf(grid, d.settings.showRollNumber, "Roll Number", d.student.rollNo.nz(), BOARD)
        addPairIf(grid, d.settings.showFatherName, "Father's Name", d.student.fatherName.nz(), BOARD)
        addPairIf(grid, d.settings.showMotherName, "Mother's Name", d.student.motherName.nz(), BOARD)
        addClassSectionPair(grid, d, "Class & Section", " - ", BOARD)
        addPairIf(grid, d.settings.showDob, "Date of Birth", d.student.dateOfBirth.nz(), BOARD)
        addPairIf(grid, d.settings.showSrNo, "SR Number", d.student.srNo.nz(), BOARD)
        body.add(grid)

        body.add(p("Examination papers", 10f, true, BOARD, TextAlignment.CENTER).setMarginTop(10f).setMarginBottom(4f))
        body.add(singleSubjects(d, headerBg = BOARD, headerFg = WHITE, stripe = WHITE))
        body.add(instructionsBlock(d.instructions, INK))
        body.add(signatureRow(BOARD))
        root.addCell(body)
        return root
    }

    // ── 6. Forest green ─────────────────────────────────────────────────────────
    private fun forestGreen(d: CardData): Table {
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(FOREST, 1.4f))
        val content = nb().setPadding(0f)
        // The header bands are separate content cells, not a table; each is a full-width coloured
        // cell built by bg.
        content.add(bg(p(d.schoolName, 15f, true, WHITE, TextAlignment.CENTER), FOREST).setPadding(10f))
        if (d.schoolAddress.isNotBlank()) {
            content.add(bg(p(d.schoolAddress, 8f, false, rgb(220, 245, 230), TextAlignment.CENTER), FOREST))
        }
        content.add(bg(p("ADMIT CARD  ·  ${d.examName}", 10f, true, WHITE, TextAlignment.CENTER), FOREST).setPaddingBottom(10f))

        val body = nb().setPadding(12f)
        // Three equal columns of field boxes, filled three per row.
        val grid = full(floatArrayOf(1f, 1f, 1f))
        grid.addCell(fieldBox("Student", d.student.studentName.nz(), FOREST))
        addBoxIf(grid, d.settings.showFatherName, "Father", d.student.fatherName.nz(), FOREST)
        addBoxIf(grid, d.settings.showMotherName, "Mother", d.student.motherName.nz(), FOREST)
        addBoxIf(grid, d.settings.showRollNumber, "Roll No.", d.student.rollNo.nz(), FOREST)
        addBoxIf(grid, d.settings.showDob, "Date of Birth", d.student.dateOfBirth.nz(), FOREST)
        addClassSectionBox(grid, d, "Class / Section", " / ", FOREST)
        addBoxIf(grid, d.settings.showSrNo, "SR No.", d.student.srNo.nz(), FOREST)
        if (d.settings.showStudentPhoto) {
            val row = full(floatArrayOf(7.3f, 2.7f))
            row.addCell(nb().add(grid).setPaddingRight(8f))
            row.addCell(photoBox(d.photo, 86f, 102f, FOREST))
            body.add(row)
        } else {
            body.add(grid)
        }

        body.add(p("Time table", 10f, true, FOREST, TextAlignment.LEFT).setMarginTop(10f).setMarginBottom(4f))
        body.add(singleSubjects(d, headerBg = FOREST, headerFg = WHITE, stripe = FOREST_SOFT))
        body.add(instructionsBlock(d.instructions, INK))
        body.add(signatureRow(FOREST))
        content.add(body)
        // This footer notice is printed on every forest card regardless of the options.
        content.add(bg(p("Valid only with school seal  ·  Carry this hall ticket to the examination room", 7f, false, WHITE, TextAlignment.CENTER), FOREST).setPadding(6f))
        root.addCell(content)
        return root
    }

    // ── 7. Royal gold ───────────────────────────────────────────────────────────
    private fun royalGold(d: CardData): Table {
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(ROYAL, 1.5f))
        val content = nb().setPadding(0f)
        val banner = full(floatArrayOf(1f))
        banner.addCell(bg(p(d.schoolName, 16f, true, WHITE, TextAlignment.CENTER), ROYAL).setPaddingTop(10f))
        banner.addCell(bg(p(d.schoolAddress, 8f, false, rgb(220, 228, 240), TextAlignment.CENTER), ROYAL))
        banner.addCell(bg(p("HALL TICKET  /  ADMIT CARD", 9f, true, GOLD, TextAlignment.CENTER), ROYAL).setPaddingBottom(10f))
        content.add(banner)
        // A gold strip 4 points tall separates the banner from the body; its paragraph is a single
        // space at 1 point in the same gold.
        content.add(bg(p(" ", 1f, false, GOLD, TextAlignment.CENTER), GOLD).setHeight(4f))

        val body = nb().setPadding(12f)
        // Column widths must match the cells added next: the roll cell if the roll number is
        // shown, then the profile cell always, then the photo if shown. Both shown gives
        // 2.2:5.2:2.6, roll only 2.2:7.8, photo only 7.4:2.6, and neither gives a single column.
        val header = full(if (d.settings.showRollNumber) {
            if (d.settings.showStudentPhoto) floatArrayOf(2.2f, 5.2f, 2.6f) else floatArrayOf(2.2f, 7.8f)
        } else {
            if (d.settings.showStudentPhoto) floatArrayOf(7.4f, 2.6f) else floatArrayOf(1f)
        })
        if (d.settings.showRollNumber) {
            val roll = Cell().setBackgroundColor(ROYAL).setBorder(SolidBorder(GOLD, 1.2f)).setPadding(10f)
                .setTextAlignment(TextAlignment.CENTER).setVerticalAlignment(VerticalAlignment.MIDDLE)
            roll.add(p("ROLL NO.", 8f, true, GOLD, TextAlignment.CENTER))
            roll.add(p(d.student.rollNo.nz(), 20f, true, WHITE, TextAlignment.CENTER))
            header.addCell(roll)
        }
        val profileBox = nb().setPaddingLeft(10f)
        profileBox.add(p(d.examName, 12f, true, ROYAL, TextAlignment.LEFT))
        profileBox.add(p(d.student.studentName.nz(), 13f, true, INK, TextAlignment.LEFT).setMarginTop(4f))
        // Parent names are joined with " / " and prefixed with "S/D of"; the line is omitted when
        // both parent fields are hidden.
        parentValue(d, " / ")?.let {
            profileBox.add(p("S/D of $it", 9f, false, MUTED, TextAlignment.LEFT))
        }
        // With class 7, section B, SR 345 and date of birth all shown, the line reads "Class 7-B
        // SR 345   DOB" followed by the date.
        royalMetaLine(d)?.let {
            profileBox.add(p(it, 8f, false, INK, TextAlignment.LEFT).setMarginTop(4f))
        }
        header.addCell(profileBox)
        if (d.settings.showStudentPhoto) header.addCell(photoBox(d.photo, 82f, 100f, GOLD))
        body.add(header)

        // The schedule is wrapped in a one-cell table so it gets its own gold border, inset by the
        // 8-point padding of metaInner.
        val meta = full(floatArrayOf(1f)).setBorder(SolidBorder(GOLD, 1.1f)).setMarginTop(12f)
        val metaInner = nb().setPadding(8f)
        metaInner.add(p("Examination schedule", 10f, true, ROYAL, TextAlignment.LEFT).setMarginBottom(4f))
        metaInner.add(singleSubjects(d, headerBg = ROYAL, headerFg = WHITE, stripe = rgb(252, 248, 232)))
        meta.addCell(metaInner)
        body.add(meta)
        body.add(instructionsBlock(d.instructions, INK))
        body.add(signatureRow(ROYAL))
        content.add(body)
        root.addCell(content)
        return root
    }

    // ── 8. Slate compact ────────────────────────────────────────────────────────
    private fun slateCompact(d: CardData): Table {
        val root = full(floatArrayOf(1f)).setBorder(SolidBorder(SLATE, 1f))
        // The bottom margin spaces out stacked cards, and keepTogether asks iText to move a card
        // that would straddle a page break to the next page instead of splitting it.
        root.setMarginBottom(10f)
        root.setKeepTogether(true)

        val body = nb().setPadding(8f)
        // The header row is split 65:35, with school and exam on the left and the class text
        // right-aligned. The empty-string fallback keeps the right cell present when class and
        // section are both hidden.
        val top = full(floatArrayOf(6.5f, 3.5f))
        val left = nb()
            .add(p(d.schoolName, 11f, true, SLATE, TextAlignment.LEFT))
            .add(p("${d.examName}  ·  ADMIT CARD", 8f, true, MUTED, TextAlignment.LEFT))
        top.addCell(left)
        top.addCell(nb().add(p(slateHeaderClass(d) ?: "", 9f, true, SLATE, TextAlignment.RIGHT)))
        body.add(top)

        // Four columns hold two label/value pairs per row. Class appears only in the header in
        // this design, so the grid adds just the section.
        val grid = full(floatArrayOf(1.4f, 2.2f, 1.4f, 2.2f))
        addKv(grid, "Student", d.student.studentName.nz(), SLATE)
        addKvIf(grid, d.settings.showRollNumber, "Roll", d.student.rollNo.nz(), SLATE)
        addKvIf(grid, d.settings.showFatherName, "Father", d.student.fatherName.nz(), SLATE)
        addKvIf(grid, d.settings.showMotherName, "Mother", d.student.motherName.nz(), SLATE)
        addKvIf(grid, d.settings.showSrNo, "SR No.", d.student.srNo.nz(), SLATE)
        addKvIf(grid, d.settings.showDob, "DOB", d.student.dateOfBirth.nz(), SLATE)
        addKvIf(grid, d.settings.showSection, "Section", d.section, SLATE)

        if (d.settings.showStudentPhoto) {
            val row = full(floatArrayOf(7.6f, 2.4f))
            row.addCell(nb().add(grid).setPaddingRight(6f))
            row.addCell(photoBox(d.photo, 62f, 74f, SLATE))
            body.add(row)
        } else {
            body.add(grid)
        }

        body.add(p("Schedule", 8f, true, SLATE, TextAlignment.LEFT).setMarginTop(4f).setMarginBottom(2f))
        body.add(singleSubjects(d, headerBg = SLATE, headerFg = WHITE, stripe = SLATE_SOFT))

        // Instructions are collapsed into one small line joined by middle dots, not the numbered
        // list the other designs use; ["Bring ID", "No phones"] becomes "Instructions: Bring ID  ·
        // No phones".
        if (d.instructions.isNotEmpty()) {
            body.add(p("Instructions: ${d.instructions.joinToString("  ·  ")}", 7f, false, MUTED, TextAlignment.LEFT).setMarginTop(4f))
        }
        body.add(signatureRow(SLATE))
        root.addCell(body)
        return root
    }

    // ── Shared blocks ─────────────────────────────────────────────────────────
    private fun identityRow(d: CardData, accent: DeviceRgb, w: Float, h: Float): Table {
        // Four columns let two label/value pairs share a row. The calls alternate left and right
        // pairs, so with everything shown Student Name sits beside Roll No., Father beside Class,
        // Mother beside Section and Date of Birth beside SR No.; each hidden field moves the later
        // pairs forward one slot.
        val top = full(floatArrayOf(2.4f, 4.6f, 2.2f, 3.2f))
        addKv(top, "Student Name", d.student.studentName.nz(), accent)
        addKvIf(top, d.settings.showRollNumber, "Roll No.", d.student.rollNo.nz(), accent)
        addKvIf(top, d.settings.showFatherName, "Father's Name", d.student.fatherName.nz(), accent)
        addKvIf(top, d.settings.showClass, "Class", d.className, accent)
        addKvIf(top, d.settings.showMotherName, "Mother's Name", d.student.motherName.nz(), accent)
        addKvIf(top, d.settings.showSection, "Section", d.section, accent)
        addKvIf(top, d.settings.showDob, "Date of Birth", d.student.dateOfBirth.nz(), accent)
        addKvIf(top, d.settings.showSrNo, "SR No.", d.student.srNo.nz(), accent)
        // Without a photo the field table is returned as is; otherwise it is wrapped in a 73:27
        // row with the photo box, so callers always get one Table.
        if (!d.settings.showStudentPhoto) return top
        val row = full(floatArrayOf(7.3f, 2.7f))
        row.addCell(nb().add(top).setPaddingRight(8f))
        row.addCell(photoBox(d.photo, w, h, accent))
        return row
    }

    private fun dualSubjects(d: CardData, headerBg: DeviceRgb, headerFg: DeviceRgb): Table {
        // Six columns place two Subject/Date/Time groups side by side, which halves the number of
        // schedule rows.
        val t = full(floatArrayOf(1.6f, 1.4f, 1.3f, 1.6f, 1.4f, 1.3f)).setFontSize(8f)
        // iText repeats header cells at the top of each page when a table is split.
        listOf("Subject", "Date", "Time", "Subject", "Date", "Time").forEach { t.addHeaderCell(head(it, headerBg, headerFg)) }
        val subjects = d.subjects
        if (subjects.isEmpty()) {
            // One cell spanning all six columns shows "No subjects listed" instead of an empty
            // body.
            t.addCell(spanEmpty(6))
            return t
        }
        // The left half gets the rounded-up count. Five subjects give mid 3, so the rows pair
        // subjects 0 and 3, 1 and 4, and 2 with a blank right group; four subjects give mid 2 and
        // two full rows.
        val mid = (subjects.size + 1) / 2
        for (i in 0 until mid) {
            // The divider flag draws a darker left rule on the subject cell of the right group,
            // which visually separates the two halves.
            addSub(t, subjects[i], false, d)
            if (i + mid < subjects.size) addSub(t, subjects[i + mid], true, d)
            else {
                // Blank filler cells keep the row at six cells, and the first one keeps the left
                // rule so the divider runs the full height.
                t.addCell(subCell(" ", WHITE, true))
                t.addCell(subCell(" ", WHITE, false))
                t.addCell(subCell(" ", WHITE, false))
            }
        }
        return t
    }

    private fun singleSubjects(d: CardData, headerBg: DeviceRgb, headerFg: DeviceRgb, stripe: DeviceRgb): Table {
        // Three columns at 4:2.2:2.2 with one subject per row; every design except the classic one
        // uses this schedule.
        val t = full(floatArrayOf(4f, 2.2f, 2.2f)).setFontSize(8.5f)
        listOf("Subject", "Date", "Time").forEach { t.addHeaderCell(head(it, headerBg, headerFg)) }
        if (d.subjects.isEmpty()) {
            t.addCell(spanEmpty(3))
            return t
        }
        d.subjects.forEachIndexed { i, s ->
            val bgRow = if (i % 2 == 0) stripe else WHITE
            t.addCell(subCell(s.subject.ifBlank { "—" }, bgRow, false))
            t.addCell(subCell(s.date.ifBlank { "—" }, bgRow, false))
            // Times go through formatAdmitCardTime, which follows the 12/24-hour option and shows
            // a dash for missing values.
            t.addCell(subCell(formatAdmitCardTime(s.time, d.settings.time24Hour), bgRow, false))
        }
        return t
    }

    /**
     * Renders a numbered list inside a one-cell table with a top margin; the items are expected to
     * be already trimmed and non-blank, as write prepares them.
     */
    private fun instructionsBlock(instructions: List<String>, color: DeviceRgb): IBlockElement {
        val t = full(floatArrayOf(1f)).setMarginTop(8f)
        // An empty list still yields a table with one empty borderless cell, so callers can add
        // the result without checking.
        if (instructions.isEmpty()) {
            t.addCell(nb())
            return t
        }
        val c = nb()
        c.add(p("Instructions", 9f, true, color, TextAlignment.LEFT))
        // Numbering starts at 1, so the first item renders as "1. Bring ID".
        instructions.forEachIndexed { i, item ->
            c.add(p("${i + 1}. $item", 8f, false, MUTED, TextAlignment.LEFT))
        }
        t.addCell(c)
        return t
    }

    private fun signatureRow(color: DeviceRgb): Table {
        // Two equal cells that draw only a top border act as signature lines, and the top margin
        // leaves writing space above them.
        val t = full(floatArrayOf(1f, 1f)).setMarginTop(18f)
        t.addCell(Cell().add(p("Student Signature", 8f, false, color, TextAlignment.LEFT))
            .setBorderTop(SolidBorder(color, 0.7f)).setBorderLeft(Border.NO_BORDER)
            .setBorderRight(Border.NO_BORDER).setBorderBottom(Border.NO_BORDER).setPaddingTop(4f))
        t.addCell(Cell().add(p("Principal Signature & Seal", 8f, true, color, TextAlignment.RIGHT))
            .setBorderTop(SolidBorder(color, 0.7f)).setBorderLeft(Border.NO_BORDER)
            .setBorderRight(Border.NO_BORDER).setBorderBottom(Border.NO_BORDER).setPaddingTop(4f))
        return t
    }

    /**
     * Returns a fixed-size bordered cell holding the photo scaled to fit when the bytes decode as
     * an image, and otherwise the word PHOTO as a placeholder.
     */
    private fun photoBox(bytes: ByteArray?, w: Float, h: Float, border: DeviceRgb): Cell {
        val c = Cell().setBorder(SolidBorder(border, 1f)).setWidth(w).setHeight(h).setPadding(3f)
            .setTextAlignment(TextAlignment.CENTER).setVerticalAlignment(VerticalAlignment.MIDDLE)
        // Arrays of 100 bytes or fewer skip decoding and go straight to the placeholder, the same
        // threshold downloadPhoto uses.
        if (bytes != null && bytes.size > 100) {
            // runCatching is inline, so the return below exits photoBox with the image. If
            // ImageDataFactory rejects the bytes, the exception is swallowed and execution falls
            // through to the placeholder.
            runCatching {
                val img = Image(ImageDataFactory.create(bytes))
                // Subtracting 8 points matches the 3-point padding plus the 1-point border on each
                // side; an 86 by 102 box fits the image within 78 by 94.
                img.scaleToFit(w - 8, h - 8)
                img.setHorizontalAlignment(HorizontalAlignment.CENTER)
                c.add(img)
                return c
            }
        }
        // Placeholder when there is no usable photo
        c.add(p("PHOTO", 8f, true, MUTED, TextAlignment.CENTER))
        return c
    }

    /**
     * Each call adds two cells, a small muted label and a bold value in the accent colour, so the
     * pairs line up only in tables with an even column count.
     */
    private fun addKv(table: Table, key: String, value: String, accent: DeviceRgb) {
        table.addCell(nb().add(p(key, 7.5f, false, MUTED, TextAlignment.LEFT)).setPadding(2f))
        table.addCell(nb().add(p(value, 9f, true, accent, TextAlignment.LEFT)).setPadding(2f))
    }

    /**
     * The If variants add nothing when show is false, so callers can list every field in a fixed
     * order and let the options decide which ones appear.
     */
    private fun addKvIf(table: Table, show: Boolean, key: String, value: String, accent: DeviceRgb) {
        if (show) addKv(table, key, value, accent)
    }

    private fun addBoxIf(table: Table, show: Boolean, label: String, value: String, accent: DeviceRgb) {
        if (show) table.addCell(fieldBox(label, value, accent))
    }

    private fun addPairIf(table: Table, show: Boolean, label: String, value: String, accent: DeviceRgb) {
        if (show) table.addCell(centerPair(label, value, accent))
    }

    /**
     * The row is skipped unless both label and value are non-null; the paired label and value
     * helpers return null for the same option combination, so the two stay in step.
     */
    private fun addModernCombined(table: Table, label: String?, value: String?) {
        if (label != null && value != null) table.addCell(modernRow(label, value))
    }

    /**
     * These three helpers differ only in the cell shape they add. Each ?: return leaves without
     * adding anything when neither class nor section is shown, since the label and value helpers
     * check the same flags.
     */
    private fun addClassSectionKv(table: Table, d: CardData, bothLabel: String, sep: String, accent: DeviceRgb) {
        val label = classSectionLabel(d, bothLabel) ?: return
        addKv(table, label, classSectionValue(d, sep) ?: return, accent)
    }

    private fun addClassSectionPair(table: Table, d: CardData, bothLabel: String, sep: String, accent: DeviceRgb) {
        val label = classSectionLabel(d, bothLabel) ?: return
        table.addCell(centerPair(label, classSectionValue(d, sep) ?: return, accent))
    }

    private fun addClassSectionBox(table: Table, d: CardData, bothLabel: String, sep: String, accent: DeviceRgb) {
        val label = classSectionLabel(d, bothLabel) ?: return
        table.addCell(fieldBox(label, classSectionValue(d, sep) ?: return, accent))
    }

    /**
     * Picks the label for whichever of class and section is enabled; bothLabel lets each design
     * word the combined case its own way.
     */
    private fun classSectionLabel(d: CardData, bothLabel: String): String? = when {
        d.settings.showClass && d.settings.showSection -> bothLabel
        d.settings.showClass -> "Class"
        d.settings.showSection -> "Section"
        else -> null
    }

    /**
     * With class "7" and section "B", sep " / " gives "7 / B"; class only gives "7", section only
     * gives "B", and neither gives null.
     */
    private fun classSectionValue(d: CardData, sep: String): String? = when {
        d.settings.showClass && d.settings.showSection -> "${d.className}$sep${d.section}"
        d.settings.showClass -> d.className
        d.settings.showSection -> d.section
        else -> null
    }

    private fun parentLabel(d: CardData): String? = when {
        d.settings.showFatherName && d.settings.showMotherName -> "Father / Mother"
        d.settings.showFatherName -> "Father"
        d.settings.showMotherName -> "Mother"
        else -> null
    }

    /**
     * Missing parent names go through nz and show as a dash, so with both enabled and only a
     * father's name present the value is that name followed by "  ·  —".
     */
    private fun parentValue(d: CardData, sep: String): String? = when {
        d.settings.showFatherName && d.settings.showMotherName ->
            "${d.student.fatherName.nz()}$sep${d.student.motherName.nz()}"
        d.settings.showFatherName -> d.student.fatherName.nz()
        d.settings.showMotherName -> d.student.motherName.nz()
        else -> null
    }

    /**
     * The label lists only the enabled parts in a fixed order; section and roll give "Section /
     * Roll", and nothing enabled gives null.
     */
    private fun classSectionRollLabel(d: CardData): String? {
        val parts = buildList {
            if (d.settings.showClass) add("Class")
            if (d.settings.showSection) add("Section")
            if (d.settings.showRollNumber) add("Roll")
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" / ")
    }

    /**
     * Class and section form one part joined with " - ", and the roll number forms another
     * prefixed with "Roll"; class 7 with roll 12 gives "7  ·  Roll 12".
     */
    private fun classSectionRollValue(d: CardData): String? {
        val parts = buildList {
            if (d.settings.showClass && d.settings.showSection) add("${d.className} - ${d.section}")
            else if (d.settings.showClass) add(d.className)
            else if (d.settings.showSection) add(d.section)
            if (d.settings.showRollNumber) add("Roll ${d.student.rollNo.nz()}")
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString("  ·  ")
    }

    private fun dobSrLabel(d: CardData): String? = when {
        d.settings.showDob && d.settings.showSrNo -> "Date of Birth / SR"
        d.settings.showDob -> "Date of Birth"
        d.settings.showSrNo -> "SR"
        else -> null
    }

    /**
     * When both are shown the date and SR number are joined by a middle dot, giving the date
     * followed by "  ·  345".
     */
    private fun dobSrValue(d: CardData): String? = when {
        d.settings.showDob && d.settings.showSrNo ->
            "${d.student.dateOfBirth.nz()}  ·  ${d.student.srNo.nz()}"
        d.settings.showDob -> d.student.dateOfBirth.nz()
        d.settings.showSrNo -> d.student.srNo.nz()
        else -> null
    }

    /**
     * The "Class" prefix is added only when the class itself is shown, so a section-only value
     * such as "B" stands alone. Parts are joined by three spaces, and null means there is nothing
     * to show.
     */
    private fun royalMetaLine(d: CardData): String? {
        val parts = buildList {
            classSectionValue(d, "-")?.let { add(if (d.settings.showClass) "Class $it" else it) }
            if (d.settings.showSrNo) add("SR ${d.student.srNo.nz()}")
            if (d.settings.showDob) add("DOB ${d.student.dateOfBirth.nz()}")
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString("   ")
    }

    /**
     * Covers the same option cases as classSectionLabel but builds header text, such as "Class
     * 7-B", "Class 7" or "Section B".
     */
    private fun slateHeaderClass(d: CardData): String? = when {
        d.settings.showClass && d.settings.showSection -> "Class ${d.className}-${d.section}"
        d.settings.showClass -> "Class ${d.className}"
        d.settings.showSection -> "Section ${d.section}"
        else -> null
    }

    /**
     * A bordered white box with a small label above a bold value, used as one grid cell per field.
     */
    private fun fieldBox(label: String, value: String, accent: DeviceRgb): Cell =
        Cell().setBorder(SolidBorder(LINE, 0.6f)).setBackgroundColor(WHITE).setPadding(6f)
            .add(p(label, 7f, false, MUTED, TextAlignment.LEFT))
            .add(p(value, 9f, true, accent, TextAlignment.LEFT))

    /**
     * Only the bottom border is drawn, so stacked rows read as a ruled list; the label is
     * uppercased and always teal, whatever the caller.
     */
    private fun modernRow(label: String, value: String): Cell =
        Cell().setBorderBottom(SolidBorder(LINE, 0.5f)).setBorderLeft(Border.NO_BORDER)
            .setBorderRight(Border.NO_BORDER).setBorderTop(Border.NO_BORDER).setPadding(6f)
            .add(p(label.uppercase(), 7f, true, TEAL, TextAlignment.LEFT))
            .add(p(value, 10f, true, INK, TextAlignment.LEFT))

    /**
     * A dashed box with a centred label and value, used in the certificate grid.
     */
    private fun centerPair(label: String, value: String, accent: DeviceRgb): Cell =
        Cell().setBorder(DashedBorder(LINE, 0.6f)).setPadding(7f).setTextAlignment(TextAlignment.CENTER)
            .add(p(label, 7f, false, MUTED, TextAlignment.CENTER))
            .add(p(value, 10f, true, accent, TextAlignment.CENTER))

    /**
     * An empty 28-point cell whose top and left rules form an L-shaped corner ornament.
     */
    private fun cornerMark(): Cell =
        Cell().setBorder(Border.NO_BORDER).setPadding(0f).setHeight(28f)
            .setBorderTop(SolidBorder(BOARD, 2.2f)).setBorderLeft(SolidBorder(BOARD, 2.2f))

    /**
     * The border colour matches the background, so neighbouring header cells read as one solid
     * band.
     */
    private fun head(text: String, bg: DeviceRgb, fg: DeviceRgb): Cell =
        Cell().add(p(text, 8f, true, fg, TextAlignment.CENTER)).setBackgroundColor(bg)
            .setBorder(SolidBorder(bg, 0.4f)).setPadding(4f)

    /**
     * Adds one Subject/Date/Time group of three cells, with a dash for a blank subject or date.
     */
    private fun addSub(t: Table, s: AdmitCardSubject, divider: Boolean, d: CardData) {
        t.addCell(subCell(s.subject.ifBlank { "—" }, WHITE, divider))
        t.addCell(subCell(s.date.ifBlank { "—" }, WHITE, false))
        t.addCell(subCell(formatAdmitCardTime(s.time, d.settings.time24Hour), WHITE, false))
    }

    /**
     * All subject cells share a thin light grid, and leftRule replaces only the left edge with a
     * heavier ink line.
     */
    private fun subCell(text: String, bg: DeviceRgb, leftRule: Boolean): Cell {
        val c = Cell().add(p(text, 8f, false, INK, TextAlignment.LEFT)).setBackgroundColor(bg)
            .setPadding(4f).setBorder(SolidBorder(LINE, 0.4f))
        if (leftRule) c.setBorderLeft(SolidBorder(INK, 0.8f))
        return c
    }

    /**
     * Cell(1, colspan) spans one row and colspan columns, so the message stretches across the
     * whole schedule.
     */
    private fun spanEmpty(colspan: Int): Cell = Cell(1, colspan)
        .add(p("No subjects listed", 8f, false, MUTED, TextAlignment.CENTER))
        .setBorder(SolidBorder(LINE, 0.4f)).setPadding(6f)

    /**
     * Every table is set to 100% of the available width, so the float arrays work as relative
     * column proportions.
     */
    private fun full(cols: FloatArray): Table = Table(cols).setWidth(UnitValue.createPercentValue(100f))
    private fun nb(): Cell = Cell().setBorder(Border.NO_BORDER)
    /**
     * A coloured borderless cell, used for the header and footer bands.
     */
    private fun bg(paragraph: Paragraph, color: DeviceRgb): Cell = nb().add(paragraph).setBackgroundColor(color)

    /**
     * Margins and padding are zeroed, so spacing comes only from the explicit setMargin calls
     * where each paragraph is used.
     */
    private fun p(text: String, size: Float, bold: Boolean, color: DeviceRgb, align: TextAlignment): Paragraph =
        Paragraph(text).setFontSize(size).setFontColor(color).setTextAlignment(align)
            .setMargin(0f).setPadding(0f).also { if (bold) it.setBold() }

    private fun rgb(r: Int, g: Int, b: Int) = DeviceRgb(r, g, b)
    /**
     * Trims the string, then maps null, empty or blank to an em dash; " 12 " becomes "12" and "  "
     * becomes "—".
     */
    private fun String?.nz(): String = this?.trim().orEmpty().ifBlank { "—" }

    /**
     * Null or blank input and a blank formatter result both render as a dash, so schedule time
     * cells are never empty.
     */
    private fun formatAdmitCardTime(raw: String?, use24Hour: Boolean = false): String {
        if (raw.isNullOrBlank()) return "—"
        return (if (use24Hour) ExamScheduleTimeFormat.format24Hour(raw) else ExamScheduleTimeFormat.format(raw)).ifBlank { "—" }
    }

    /**
     * Tries two URL forms built from the image id, in order, and returns the first body larger
     * than 100 bytes. Any exception from a request is swallowed by runCatching and the next URL is
     * tried; forEach and runCatching are both inline, so the return inside exits this function.
     */
    private suspend fun downloadPhoto(profileImageId: String?): ByteArray? {
        if (profileImageId.isNullOrBlank()) return null
        listOf(
            "$GOOGLE_USERCONTENT_URL/d/$profileImageId",
            "$GOOGLE_DRIVE_WEB_URL/uc?id=$profileImageId&export=download"
        ).forEach { url ->
            runCatching {
                val bytes = httpClient.get(url).body<ByteArray>()
                // Responses of 100 bytes or fewer are treated as unusable, and the next URL is
                // tried.
                if (bytes.size > 100) return bytes
            }
        }
        return null
    }

    /**
     * Holds the data for one card: the shared exam inputs plus one student and that student's
     * downloaded photo. write builds a new one for each card.
     */
    private data class CardData(
        val schoolName: String,
        val schoolAddress: String,
        val examName: String,
        val className: String,
        val section: String,
        val student: Student,
        val subjects: List<AdmitCardSubject>,
        val instructions: List<String>,
        val photo: ByteArray?,
        val settings: AdmitCardPrintOptions
    )
}
