package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import java.io.File
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * The Excel import behind ExcelUploadCoordinator: the licence gate first, then the sheet's rows
 * through StudentDataSync.upsertStudentsFromExcel, every step reported through onStatus.
 */
internal suspend fun processExcelFile(file: File, schoolId: String, authToken: String, onStatus: (String) -> Unit) {
    try {
        if (fetchSchoolLicenseStatus(schoolId, authToken) != true) {
            reportLicenceRequired(onStatus)
            return
        }
        val students = readStudentsFromExcel(file)
        if (students.isEmpty()) {
            reportNoData(onStatus)
            return
        }
        val result = StudentDataSync.upsertStudentsFromExcel(schoolId, authToken, students) { _, _, message ->
            onStatus(message)
        }
        reportUploadComplete(onStatus, result)
    } catch (e: Exception) {
        reportError(onStatus, e)
    }
}

/**
 * The first sheet of an .xlsx: a header row naming Student fields (srNo, studentName, fatherName,
 * motherName, dateOfBirth, mobileNo, classes, section, rollNo, bloodGroup, addressPta; case and
 * spaces ignored), then one student a row. Cells are read as shown, so 12 stays "12"; blank rows
 * are skipped.
 */
internal fun readStudentsFromExcel(file: File): List<Student> = file.inputStream().use { XSSFWorkbook(it) }.use { workbook ->
    val sheet = workbook.getSheetAt(0)
    val formatter = DataFormatter()
    val header = sheet.getRow(sheet.firstRowNum) ?: return@use emptyList()
    val columns = header.associate { cell ->
        formatter.formatCellValue(cell).replace(" ", "").lowercase() to cell.columnIndex
    }
    ((sheet.firstRowNum + 1)..sheet.lastRowNum).mapNotNull { r ->
        val row = sheet.getRow(r) ?: return@mapNotNull null
        fun text(field: String): String? = columns[field.lowercase()]
            ?.let { formatter.formatCellValue(row.getCell(it)).trim() }?.ifEmpty { null }
        val student = Student(
            srNo = text("srNo"), studentName = text("studentName"), fatherName = text("fatherName"),
            motherName = text("motherName"), dateOfBirth = text("dateOfBirth"), mobileNo = text("mobileNo"),
            classes = text("classes"), section = text("section"), rollNo = text("rollNo"),
            bloodGroup = text("bloodGroup"), addressPta = text("addressPta"),
        )
        student.takeIf { it != Student() }
    }
}
