/*
 * Turns students or staff plus a school profile into a PDF of identity cards, one card per page,
 * in one of several colour templates. Each public entry point maps its records to the shared
 * IdCardSchoolInfo and IdCardPersonInfo. It then asks for a save path on the main dispatcher,
 * writes the sheet on the IO dispatcher, and tries to open the result. writeIdCardSheet picks the
 * page orientation, loads the school logo once, and calls buildCard for each person; buildCard
 * dispatches to a template renderer assembled from the shared layout helpers. The logo and photos
 * are fetched over HTTP by drive id and are left out whenever they are missing or unreadable.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import com.itextpdf.io.image.ImageData
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.colors.ColorConstants
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.borders.SolidBorder
import com.itextpdf.layout.element.AreaBreak
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Image
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.property.AreaBreakType
import com.itextpdf.layout.property.HorizontalAlignment
import com.itextpdf.layout.property.TextAlignment
import com.itextpdf.layout.property.UnitValue
import com.itextpdf.layout.property.VerticalAlignment
import java.awt.Desktop
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Brand palette ───────────────────────────────────────────────────────────────
private val NAVY = DeviceRgb(0x00, 0x33, 0x66)
/**
 * Each renderer takes its band, border and label colours from these constants, so changing one
 * recolours every template that uses it.
 */
private val TEAL = DeviceRgb(0x00, 0x60, 0x64)
private val MAROON = DeviceRgb(0x66, 0x00, 0x33)
private val FOREST = DeviceRgb(0x1C, 0x52, 0x31)
private val WINE = DeviceRgb(0x7A, 0x16, 0x48)
private val SLATE = DeviceRgb(0x26, 0x32, 0x38)
private val ORANGE = DeviceRgb(0xE6, 0x4A, 0x19)
private val INDIGO = DeviceRgb(0x0D, 0x47, 0xA1)
private val BURGUNDY = DeviceRgb(0x6D, 0x1B, 0x3C)
private val HORIZON = DeviceRgb(0x00, 0x79, 0x6B)
private val MIDNIGHT = DeviceRgb(0x0D, 0x1B, 0x2A)
private val GOLD = DeviceRgb(0xC9, 0xA2, 0x27)
private val PEACH = DeviceRgb(0xFF, 0xE0, 0xB2)

// ── Card geometry ───────────────────────────────────────────────────────────────
private const val MM_TO_PT = 2.83465f
/**
 * 2.83465 is points per millimetre (72 points per inch over 25.4 mm); writeIdCardSheet swaps these
 * two sides between landscape and portrait templates.
 */
private const val CR80_LONG_PT = 85.6f * MM_TO_PT      // landscape page width  (242.6 pt)
private const val CR80_SHORT_PT = 53.98f * MM_TO_PT    // landscape page height (153.0 pt)
/**
 * 1.5 × 2.83465 gives about 4.25 pt, taken from the page before the card table spreads over the
 * rest with useAllAvailableWidth.
 */
private const val CARD_MARGIN_PT = 1.5f * MM_TO_PT     // page margin on every side

// ── Model mapping ───────────────────────────────────────────────────────────────

fun FullSchoolProfile?.toIdCardSchool(classLabel: String = ""): IdCardSchoolInfo = IdCardSchoolInfo(
    schoolName = this?.schoolName.orEmpty(),
    address = this?.postalAddress.orEmpty(),
    adminMobile = this?.adminMobileNo.orEmpty(),
    logoDriveId = this?.profilePicDriveId,
    classLabel = classLabel,
)

/**
 * Builds the label/value rows in the order they print: Name, Father and DOB are always present,
 * and the rest appear only when their flag in fields is on. A null student field becomes an empty
 * string here, and detailsTable later shows it as N/A.
 */
fun Student.toIdCardPerson(fields: IdCardFieldOptions): IdCardPersonInfo {
    val rows = buildList {
        add("Name" to (studentName.orEmpty()))
        add("Father" to (fatherName.orEmpty()))
        if (fields.showMotherName) add("Mother" to (motherName.orEmpty()))
        if (fields.showClass) add("Class" to (classes.orEmpty()))
        if (fields.showSection) add("Section" to (section.orEmpty()))
        if (fields.showSrNo) add("SR No" to (srNo.orEmpty()))
        if (fields.showRollNo) add("Roll No" to (rollNo.orEmpty()))
        add("DOB" to (dateOfBirth.orEmpty()))
        if (fields.showBloodGroup) add("Blood" to (bloodGroup.orEmpty()))
        if (fields.showAddress) add("Address" to (addressPta.orEmpty()))
        if (fields.showParentsMobile) add("Mobile" to (mobileNo.orEmpty()))
    }
    // highlight follows the same flag as the SR No row: with showSrNo on it is srNo, otherwise it
    // is rollNo, whether or not showRollNo is on.
    return IdCardPersonInfo(
        name = studentName.orEmpty(),
        photoDriveId = profileImageId,
        badge = "STUDENT",
        cardTitle = "STUDENT IDENTITY CARD",
        highlight = if (fields.showSrNo) srNo.orEmpty() else rollNo.orEmpty(),
        rows = rows,
    )
}

/**
 * Staff cards always carry the same six rows, and the id doubles as the highlight that some
 * templates print.
 */
fun IdCardStaff.toIdCardPerson(): IdCardPersonInfo {
    // These locals shadow the properties, so each value is read once and null becomes an empty
    // string for both the rows and the highlight.
    val name = name.orEmpty()
    val id = id.orEmpty()
    return IdCardPersonInfo(
        name = name,
        photoDriveId = profileImageId,
        badge = "TEACHER",
        cardTitle = "STAFF IDENTITY CARD",
        highlight = id,
        rows = listOf(
            "Name" to name,
            "Post" to designation.orEmpty(),
            "ID" to id,
            "DOB" to dob.orEmpty(),
            "Address" to address.orEmpty(),
            "Mobile" to mobileNo.orEmpty(),
        ),
    )
}

// ── Public entry points ─────────────────────────────────────────────────────────

suspend fun generateIdCardPdf(
    profile: FullSchoolProfile?,
    students: List<Student>,
    template: String,
    fields: IdCardFieldOptions,
): File? = withContext(Dispatchers.IO) {
    // An empty list returns null before any dialog is shown.
    if (students.isEmpty()) return@withContext null
    // The suggested name is built from the first student's class and section, with All when either
    // is null, plus a timestamp, so a mixed list is still named after the first student.
    val suggestedName = "ID_Cards_${students.first().classes ?: "All"}_${students.first().section ?: "All"}_${stamp()}.pdf"
    // The Swing save dialog runs on Dispatchers.Main; if the user cancels, this returns null and
    // nothing is written.
    val output = withContext(Dispatchers.Main) { suggestIdCardSaveFile(suggestedName) } ?: return@withContext null

    // For class "5" and section "A" this gives "5-A"; with both null it gives "-".
    val classLabel = "${students.first().classes.orEmpty()}-${students.first().section.orEmpty()}"
    val school = profile.toIdCardSchool(classLabel).let {
        // Clearing logoDriveId makes loadDriveImage return null, and addLogo then adds nothing in
        // any template.
        if (!fields.showSchoolLogo) it.copy(logoDriveId = null) else it
    }
    val people = students.map { it.toIdCardPerson(fields) }
    // When showSchoolAdminMobile is off, adminMobile is replaced by an empty string on the copy
    // that already carries the logo decision.
    val finalSchool = school.copy(adminMobile = if (fields.showSchoolAdminMobile) school.adminMobile else "")
    // Runs on the IO dispatcher; if writing fails, the file is deleted and the exception
    // propagates out of this function.
    writeIdCardSheet(output, finalSchool, people, template)
    // A failure to open the file in the system viewer is swallowed, so the saved file is still
    // returned.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(output) }
    output
}

/**
 * Follows the same flow as generateIdCardPdf but takes no field options: the logo and admin mobile
 * are always kept, and the class label is the fixed text Staff.
 */
suspend fun generateTeacherIdCardPdf(
    profile: FullSchoolProfile?,
    staffs: List<IdCardStaff>,
    template: String,
): File? = withContext(Dispatchers.IO) {
    if (staffs.isEmpty()) return@withContext null
    val output = withContext(Dispatchers.Main) {
        suggestIdCardSaveFile("Teacher_ID_Cards_${stamp()}.pdf")
    } ?: return@withContext null

    val school = profile.toIdCardSchool("Staff")
    val people = staffs.map { it.toIdCardPerson() }
    writeIdCardSheet(output, school, people, template)
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(output) }
    output
}

/**
 * Both entry points call this on Dispatchers.Main, because it shows a modal JFileChooser; it
 * returns null unless the dialog is approved.
 */
private fun suggestIdCardSaveFile(defaultName: String): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Save ID Cards PDF"
        // The initial suggestion points to a Downloads folder under the user's home directory.
        selectedFile = File(File(System.getProperty("user.home"), "Downloads"), defaultName)
        fileFilter = FileNameExtensionFilter("PDF (*.pdf)", "pdf")
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    var f = chooser.selectedFile
    // A chosen name such as "cards" becomes "cards.pdf", while "cards.PDF" is kept as typed
    // because the check ignores case.
    if (!f.name.endsWith(".pdf", ignoreCase = true)) f = File(f.absolutePath + ".pdf")
    return f
}

/**
 * A new formatter on each call produces year, month and day digits, an underscore, then hour,
 * minute and second, so file names sort by time.
 */
private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

// ── Sheet writer ────────────────────────────────────────────────────────────────

private fun writeIdCardSheet(
    output: File,
    school: IdCardSchoolInfo,
    people: List<IdCardPersonInfo>,
    template: String,
) {
    // An unknown template name falls back to CLASSIC_NAVY, which buildCard handles in its else
    // branch.
    val safeTemplate = if (template in IdCardTemplates.ALL) template else IdCardTemplates.CLASSIC_NAVY
    val landscape = IdCardTemplates.isLandscape(safeTemplate)
    // Landscape puts the long side across (about 242.6 by 153.0 pt); portrait swaps the two sides.
    val pageSize = if (landscape) PageSize(CR80_LONG_PT, CR80_SHORT_PT) else PageSize(CR80_SHORT_PT, CR80_LONG_PT)

    // PdfWriter opens the output file here, and document.close later flushes and closes the writer
    // and the PDF together.
    val writer = PdfWriter(output)
    val pdf = PdfDocument(writer)
    val document = Document(pdf, pageSize)
    document.setMargins(CARD_MARGIN_PT, CARD_MARGIN_PT, CARD_MARGIN_PT, CARD_MARGIN_PT)

    // The logo is fetched once and reused for every card instead of once per person.
    val logo = loadDriveImage(school.logoDriveId)

    try {
        people.forEachIndexed { i, person ->
            if (i > 0) document.add(AreaBreak(AreaBreakType.NEXT_PAGE))
            document.add(buildCard(safeTemplate, school, person, logo))
        }
    } catch (e: Exception) {
        // A card that fails closes the file and leaves no half-written sheet behind.
        runCatching { document.close() }
        // The file is deleted after close so it is not still held open.
        output.delete()
        throw e
    }
    // Reached only when every card succeeds; closing here writes out the finished PDF.
    document.close()
}

/**
 * Each renderer returns one Table that becomes a whole card; CLASSIC_NAVY and any unmatched name
 * take the else branch.
 */
private fun buildCard(template: String, school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table =
    when (template) {
        IdCardTemplates.HORIZON_TEAL -> cardHorizonTeal(school, person, logo)
        IdCardTemplates.ROYAL_SPLIT -> cardRoyalSplit(school, person, logo)
        IdCardTemplates.SLATE_EMBER -> cardSlateEmber(school, person, logo)
        IdCardTemplates.MAROON_ACADEMIC -> cardMaroonAcademic(school, person, logo)
        IdCardTemplates.SCHOLAR_BURGUNDY -> cardScholarBurgundy(school, person, logo)
        IdCardTemplates.FOREST_CREST -> cardForestCrest(school, person, logo)
        IdCardTemplates.MIDNIGHT_GOLD -> cardMidnightGold(school, person, logo)
        IdCardTemplates.MODERN_TEAL -> cardModernTeal(school, person, logo)
        IdCardTemplates.INDIGO_GOLD -> cardIndigoGold(school, person, logo)
        else -> cardClassicNavy(school, person, logo)
    }

// ── Template renderers ──────────────────────────────────────────────────────────

/** Blue header band + centred school mark + photo + details. */
private fun cardClassicNavy(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    // framed gives a one-column table, so each addCell below stacks a new full-width row: header,
    // photo, details, footer.
    val card = framed(NAVY)

    val head = band(NAVY, TextAlignment.CENTER, 5f)
    addLogo(head, logo, 26f)
    // A blank school name prints the placeholder SCHOOL NAME.
    head.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 9f, true, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    head.add(p(school.address, 5f, false, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    card.addCell(head)

    card.addCell(photoCell(person, NAVY, 50f, 60f, 4f))
    card.addCell(detailsCell(person, NAVY))

    val foot = band(NAVY, TextAlignment.CENTER, 4f)
    foot.add(p("Admin: ${school.adminMobile}", 7f, true, ColorConstants.WHITE))
    card.addCell(foot)
    return card
}

/** Two columns: left = teal profile panel, right = white details panel. */
private fun cardModernTeal(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    // With two percentage columns, the two cells added below form a single row: a 34% left panel
    // and a 66% right panel.
    val card = Table(UnitValue.createPercentArray(floatArrayOf(34f, 66f))).useAllAvailableWidth()
        .setBorder(SolidBorder(TEAL, 1f))

    val left = band(TEAL, TextAlignment.CENTER, 5f)
    addLogo(left, logo, 20f)
    left.add(p(person.badge, 6f, true, ColorConstants.WHITE).setMarginTop(2f))
    // The photo sits inside the left cell as a paragraph, with a white border against the teal.
    left.add(photoInner(person, ColorConstants.WHITE, 38f, 46f))
    left.add(p(person.name, 7f, true, ColorConstants.WHITE).setMarginTop(3f))
    card.addCell(left)

    val right = emptyCell().setPadding(6f).setBackgroundColor(ColorConstants.WHITE)
    right.add(p(school.schoolName, 8f, true, TEAL).setMarginBottom(3f))
    // skipName is false, so the Name row appears here as well as under the photo.
    right.add(detailsTable(person, TEAL, skipName = false))
    right.add(p("Admin: ${school.adminMobile}", 6f, true, ColorConstants.BLACK)
        .setBackgroundColor(GOLD).setPadding(3f).setMarginTop(5f))
    card.addCell(right)
    return card
}

/** Maroon header with the card title + photo + academic session footer. */
private fun cardMaroonAcademic(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = framed(MAROON)
    val head = band(MAROON, TextAlignment.CENTER, 5f)
    addLogo(head, logo, 24f)
    head.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 8.5f, true, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    head.add(p(person.cardTitle, 6f, false, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    card.addCell(head)

    card.addCell(photoCell(person, MAROON, 48f, 58f, 3f))
    card.addCell(detailsCell(person, MAROON))

    // The footer background is MAROON at 0.12 opacity, a light tint behind the maroon text.
    val foot = emptyCell().setPadding(4f).setBackgroundColor(MAROON, 0.12f).setTextAlignment(TextAlignment.CENTER)
    // The session text comes from selectedAcademicSession through sessionLabel, not from any
    // school or person field.
    foot.add(p("Valid for Academic Session ${sessionLabel()}", 6f, true, MAROON))
    card.addCell(foot)
    return card
}

/** Classic green card: logo + school bar, photo pinned below. */
private fun cardForestCrest(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = framed(FOREST)
    val head = band(FOREST, TextAlignment.CENTER, 6f)
    addLogo(head, logo, 28f)
    head.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 9f, true, ColorConstants.WHITE).setMarginTop(3f).setTextAlignment(TextAlignment.CENTER))
    head.add(p(school.address, 5f, false, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    card.addCell(head)

    card.addCell(photoCell(person, FOREST, 48f, 58f, 4f))
    card.addCell(detailsCell(person, FOREST))

    val foot = emptyCell().setPadding(4f).setTextAlignment(TextAlignment.CENTER)
    // The footer repeats the header's address, joined to the admin mobile by a middle dot.
    foot.add(p("${school.address}  ·  ${school.adminMobile}", 5.5f, false, FOREST))
    card.addCell(foot)
    return card
}

/** Wine theme in three columns: school panel, photo, details. */
private fun cardRoyalSplit(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    // With three percentage columns, the three cells added below fill one row: school panel,
    // photo, details.
    val card = Table(UnitValue.createPercentArray(floatArrayOf(38f, 24f, 38f))).useAllAvailableWidth()
        .setBorder(SolidBorder(WINE, 1f))

    val schoolPanel = emptyCell().setPadding(6f).setBackgroundColor(WINE, 0.08f).setTextAlignment(TextAlignment.CENTER)
    addLogo(schoolPanel, logo, 36f)
    schoolPanel.add(p(school.schoolName, 7.5f, true, WINE).setMarginTop(4f))
    schoolPanel.add(p(school.address, 5f, false, ColorConstants.DARK_GRAY))
    schoolPanel.add(p("Admin: ${school.adminMobile}", 6f, true, WINE).setMarginTop(8f))
    card.addCell(schoolPanel)

    // The photo cell is centred vertically against the taller side panels.
    val mid = photoCell(person, WINE, 38f, 48f, 3f).setVerticalAlignment(VerticalAlignment.MIDDLE)
    card.addCell(mid)

    card.addCell(detailsCell(person, WINE))
    return card
}

/** Premium slate card: bold name band, orange footer bar. */
private fun cardSlateEmber(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = framed(SLATE)
    val head = band(SLATE, TextAlignment.CENTER, 5f)
    // This template draws no logo, even when one was loaded.
    head.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 9f, true, ColorConstants.WHITE))
    card.addCell(head)

    card.addCell(photoCell(person, SLATE, 46f, 56f, 3f))

    val nameBand = emptyCell().setPadding(3f).setBackgroundColor(PEACH).setTextAlignment(TextAlignment.CENTER)
    nameBand.add(p(person.name, 9f, true, SLATE))
    card.addCell(nameBand)

    // The name already appears in the peach band above, so the Name row is dropped from the
    // details.
    card.addCell(detailsCell(person, SLATE, skipName = true))

    val foot = band(ORANGE, TextAlignment.CENTER, 4f)
    foot.add(p("Emergency: ${school.adminMobile}", 6.5f, true, ColorConstants.WHITE))
    card.addCell(foot)
    return card
}

/** Two-panel indigo / gold design. */
private fun cardIndigoGold(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = Table(UnitValue.createPercentArray(floatArrayOf(35f, 65f))).useAllAvailableWidth()
        .setBorder(SolidBorder(INDIGO, 1f))

    val left = band(INDIGO, TextAlignment.CENTER, 5f)
    addLogo(left, logo, 20f)
    // For example, a student's badge prints as "STUDENT CARD".
    left.add(p("${person.badge} CARD", 6f, true, ColorConstants.WHITE))
    left.add(photoInner(person, ColorConstants.WHITE, 38f, 46f))
    // highlight is the SR No or Roll No for students and the id for staff; an empty value still
    // prints as "ID: ".
    left.add(p("ID: ${person.highlight}", 6f, true, ColorConstants.WHITE).setMarginTop(3f))
    card.addCell(left)

    val right = emptyCell().setPadding(6f)
    right.add(p(school.schoolName, 8f, true, INDIGO).setMarginBottom(3f))
    right.add(detailsTable(person, INDIGO, skipName = false))
    right.add(p(school.address, 5.5f, false, ColorConstants.BLACK)
        .setBackgroundColor(GOLD).setPadding(3f).setMarginTop(5f))
    card.addCell(right)
    return card
}

/** Burgundy luxury card with a body split. */
private fun cardScholarBurgundy(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = framed(BURGUNDY)
    val head = band(BURGUNDY, TextAlignment.CENTER, 4f)
    addLogo(head, logo, 22f)
    head.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 8.5f, true, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    head.add(p(person.cardTitle, 5.5f, false, ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
    card.addCell(head)

    // The framed card has one column, so the photo and details are split by a nested two-column
    // table placed in a borderless cell.
    val body = Table(UnitValue.createPercentArray(floatArrayOf(32f, 68f))).useAllAvailableWidth()
    body.addCell(photoCell(person, BURGUNDY, 44f, 52f, 3f))
    body.addCell(detailsCell(person, BURGUNDY))
    card.addCell(Cell().setBorder(null).add(body))

    val foot = band(BURGUNDY, TextAlignment.CENTER, 3f)
    foot.add(p("Emergency: ${school.adminMobile}", 6.5f, true, ColorConstants.WHITE))
    card.addCell(foot)
    return card
}

/** Two-panel teal card. */
private fun cardHorizonTeal(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = Table(UnitValue.createPercentArray(floatArrayOf(30f, 70f))).useAllAvailableWidth()
        .setBorder(SolidBorder(HORIZON, 1f))

    val left = band(HORIZON, TextAlignment.CENTER, 5f)
    addLogo(left, logo, 18f)
    left.add(p(person.badge, 6f, true, ColorConstants.WHITE))
    left.add(photoInner(person, ColorConstants.WHITE, 36f, 44f))
    // A blank highlight is shown as a dash.
    left.add(p(person.highlight.ifBlank { "-" }, 7f, true, ColorConstants.WHITE).setMarginTop(4f))
    card.addCell(left)

    val right = emptyCell().setPadding(6f)
    right.add(p(school.schoolName, 8f, true, HORIZON))
    right.add(detailsTable(person, HORIZON, skipName = false))
    right.add(p("Admin: ${school.adminMobile}", 6f, true, HORIZON).setMarginTop(4f))
    card.addCell(right)
    return card
}

/** Dark midnight card with a gold rule. */
private fun cardMidnightGold(school: IdCardSchoolInfo, person: IdCardPersonInfo, logo: ImageData?): Table {
    val card = framed(MIDNIGHT)
    val top = band(MIDNIGHT, TextAlignment.CENTER, 3f)
    top.add(p(person.cardTitle, 6f, true, GOLD))
    card.addCell(top)

    // Draws a 5 pt gold strip between the title and the school block; the one-space gold paragraph
    // gives the cell content without visible text.
    val gold = emptyCell().setPadding(0f).setBackgroundColor(GOLD).setHeight(5f)
    gold.add(p(" ", 1f, false, GOLD))
    card.addCell(gold)

    val sch = emptyCell().setPadding(5f).setTextAlignment(TextAlignment.CENTER)
    addLogo(sch, logo, 24f)
    sch.add(p(school.schoolName.ifBlank { "SCHOOL NAME" }, 8.5f, true, MIDNIGHT).setTextAlignment(TextAlignment.CENTER))
    sch.add(p(school.address, 5f, false, ColorConstants.DARK_GRAY).setTextAlignment(TextAlignment.CENTER))
    card.addCell(sch)

    // Here the photo border is GOLD rather than the card colour.
    card.addCell(photoCell(person, GOLD, 48f, 58f, 3f))
    card.addCell(detailsCell(person, MIDNIGHT))

    val foot = band(GOLD, TextAlignment.CENTER, 4f)
    foot.add(p("Admin: ${school.adminMobile}", 7f, true, MIDNIGHT))
    card.addCell(foot)
    return card
}

// ── Shared layout helpers ───────────────────────────────────────────────────────

private fun framed(color: DeviceRgb): Table =
    Table(UnitValue.createPercentArray(floatArrayOf(100f))).useAllAvailableWidth()
        .setBorder(SolidBorder(color, 1f))
        .setBackgroundColor(ColorConstants.WHITE)

/**
 * Shared by headers, footers and side panels: a borderless filled cell whose content is centred
 * vertically.
 */
private fun band(
    bg: DeviceRgb,
    align: TextAlignment,
    padding: Float,
): Cell =
    emptyCell().setBackgroundColor(bg).setTextAlignment(align).setPadding(padding)
        .setVerticalAlignment(VerticalAlignment.MIDDLE)

/**
 * Wraps photoInner in a borderless, centred cell, with pad as the space around the photo.
 */
private fun photoCell(person: IdCardPersonInfo, border: Color, w: Float, h: Float, pad: Float): Cell =
    emptyCell().setTextAlignment(TextAlignment.CENTER).setPadding(pad).setVerticalAlignment(VerticalAlignment.MIDDLE)
        .add(photoInner(person, border, w, h))

/**
 * Downloads the photo on every call, so each card makes its own request. When there is no image
 * data, it draws a grey bordered PHOTO box whose height comes from padding.
 */
private fun photoInner(person: IdCardPersonInfo, border: Color, w: Float, h: Float): Paragraph {
    val data = loadDriveImage(person.photoDriveId)
    if (data != null) {
        val img = Image(data).setWidth(w).setHeight(h)
            .setHorizontalAlignment(HorizontalAlignment.CENTER)
            .setBorder(SolidBorder(border, 1f))
        return Paragraph().add(img).setMargin(0f).setTextAlignment(TextAlignment.CENTER)
    }
    // Padding of h / 3 above and below stands in for the photo height; for h = 60 that is 20 pt on
    // each side around the 7 pt text line.
    return p("PHOTO", 7f, true, ColorConstants.GRAY).setPaddingTop(h / 3f).setPaddingBottom(h / 3f)
        .setBorder(SolidBorder(ColorConstants.GRAY, 0.6f)).setTextAlignment(TextAlignment.CENTER)
        .setHorizontalAlignment(HorizontalAlignment.CENTER)
}

/** A cell holding the 2-column label/value table. */
private fun detailsCell(person: IdCardPersonInfo, labelColor: Color, skipName: Boolean = false): Cell {
    val cell = emptyCell().setPadding(5f)
    cell.add(detailsTable(person, labelColor, skipName))
    return cell
}

/**
 * Rows print in person.rows order, with labels in the 32% column and values in the 68% column, two
 * cells per row.
 */
private fun detailsTable(person: IdCardPersonInfo, labelColor: Color, skipName: Boolean): Table {
    val t = Table(UnitValue.createPercentArray(floatArrayOf(32f, 68f))).useAllAvailableWidth()
    person.rows.forEach { (label, value) ->
        if (skipName && label.equals("Name", ignoreCase = true)) return@forEach
        t.addCell(emptyCell().setPadding(1.2f).add(p("$label:", 6.4f, true, labelColor)))
        // Blank or whitespace-only values print as N/A.
        t.addCell(emptyCell().setPadding(1.2f).add(p(value.ifBlank { "N/A" }, 6.4f, false, ColorConstants.BLACK)))
    }
    return t
}

private fun addLogo(cell: Cell, logo: ImageData?, size: Float) {
    // A null logo leaves the cell unchanged, so templates need no separate check.
    if (logo == null) return
    cell.add(Image(logo).setWidth(size).setHeight(size).setHorizontalAlignment(HorizontalAlignment.CENTER))
}

/**
 * Every cell starts without a border, so only the outer card border and image borders show.
 */
private fun emptyCell(): Cell = Cell().setBorder(null)

/**
 * Every text element in the renderers goes through this helper, with zero margins and a 1.08
 * leading to keep text compact on the small card.
 */
private fun p(text: String, size: Float, bold: Boolean, color: Color): Paragraph =
    Paragraph(text).setFontSize(size).apply { if (bold) setBold() }
        .setFontColor(color).setMargin(0f).setMultipliedLeading(1.08f)

// ── Drive image loading (best-effort: logo/photo are optional) ──────────────────

private fun loadDriveImage(driveId: String?): ImageData? {
    // A null or blank id skips the network entirely.
    if (driveId.isNullOrBlank()) return null
    // Any failure, such as a bad URL, a network error or unreadable image bytes, becomes null, so
    // a missing photo or logo never stops the sheet.
    return runCatching {
        // The id is placed in the uc query under GOOGLE_DRIVE_WEB_URL, and the whole response is
        // read into memory.
        val bytes = URL("$GOOGLE_DRIVE_WEB_URL/uc?id=$driveId").readBytes()
        // An empty body gives null instead of passing zero bytes to ImageDataFactory.
        if (bytes.isEmpty()) null else ImageDataFactory.create(bytes)
    }.getOrNull()
}

/** The app's selected academic session, e.g. "2026-27". */
private fun sessionLabel(): String = selectedAcademicSession()
