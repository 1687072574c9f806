/*
 * Tests staff records and salaries against the fixture database. It covers adding staff and
 * finding them by email the way staff sign-in does, saving permissions, and removing a member from
 * the list. It also saves a salary structure and a payslip through the dialog helpers, renders the
 * payslip PDF, and builds the month's salary report. The reload helpers fill the staff, structure
 * and payslip states passed to them and close the dialog state. ObjectBox.init runs first in the
 * tests that use SalaryDataSync.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import com.example.eschoolrpg.shared.SalaryReportRow
import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StaffSalaryTest {
    /**
     * Gross is 20000 + 5000 = 25000 and deductions are 1800 + 200 = 2000, so a slip built from the
     * same figures nets 23000.
     */
    private val structure = StaffSalaryStructure(basic = 20000.0, hra = 5000.0, pf = 1800.0, tax = 200.0)

    @Test
    fun addedStaffIsListedFoundBySignInAndItsPermissionsSave() = BackendFixture().use { backend ->
        val admin = backend.signIn("teachers@school.test")
        runBlocking {
            // saveStaffMember returns the stored member with its new id, or null. The !! turns a
            // null into a test failure.
            val added = saveStaffMember(admin.uid, admin.token, DesktopStaff(name = "Asha Rao", email = "asha@school.test", designation = "Teacher"))!!
            val listed = loadSchoolStaff(admin.uid, admin.token).single()
            assertEquals(added.id, listed.id)
            assertEquals("asha@school.test", listed.email)
            // The email lookup returns records keyed by staff id. The schoolId field ties the
            // member to the admin's school.
            val byEmail = StaffRemote.fetchByEmail("asha@school.test", admin.token)!![added.id!!]!!.jsonObject
            assertEquals(admin.uid, byEmail["schoolId"]!!.jsonPrimitive.content)

            assertTrue(saveStaffPermissions(admin.token, added.id!!, StaffPermissions(mark_attendance = true)))
            assertTrue(loadSchoolStaff(admin.uid, admin.token).single().permissions.mark_attendance)

            val staffList = mutableStateOf(listOf(listed))
            // coroutineScope waits for whatever the action launches in this scope, so the list is
            // final by the time it is checked. Called with null, the action ends with the member
            // removed.
            coroutineScope { StaffCardAction(this, listed, admin.token, admin.uid, mutableStateOf(false), staffList)(null) }
            assertEquals(emptyList<DesktopStaff>(), staffList.value)
        }
    }

    @Test
    fun savedStructureAndPayslipReloadAndThePdfHoldsNetAndPaid() = BackendFixture().use { backend ->
        ObjectBox.init()
        val admin = backend.signIn("salary@school.test")
        runBlocking {
            val staff = saveStaffMember(admin.uid, admin.token, DesktopStaff(name = "Ravi", email = "ravi@school.test"))!!
            val isLoading = mutableStateOf(false)
            val staffList = mutableStateOf(emptyList<DesktopStaff>())
            val structures = mutableStateOf(emptyMap<String, StaffSalaryStructure>())
            val payslips = mutableStateOf(emptyMap<String, List<StaffPayslip>>())
            val dialog = mutableStateOf<DesktopStaff?>(staff)
            val slip = StaffPayslip(staffId = staff.id!!, month = "2026-04", basic = 20000.0, hra = 5000.0, pf = 1800.0, tax = 200.0, paidAmount = 20000.0)
            coroutineScope {
                // Each save closes the dialog, so the dialog is reopened before the payslip save.
                assertTrue(saveStructureAndReload(admin.uid, admin.token, structure.copy(staffId = staff.id!!), dialog, this, isLoading, staffList, structures, payslips))
                dialog.value = staff
                assertTrue(savePayslipAndReload(admin.uid, admin.token, slip, dialog, this, isLoading, staffList, structures, payslips))
            }
            // After the payslip save the dialog must be closed again.
            assertEquals(null, dialog.value)
            assertEquals(listOf("Ravi"), staffList.value.map { it.name })
            assertEquals(25000.0, structures.value.getValue(staff.id!!).basic + structures.value.getValue(staff.id!!).hra)
            // The payslip read straight from the database must equal the one the reload put into
            // state.
            val saved = SalaryDataSync.getPayslips(admin.uid, staff.id!!, admin.token).single()
            assertEquals(saved, payslips.value.getValue(staff.id!!).single())

            val file = File(Files.createTempDirectory("payslip").toFile(), "p.pdf")
            // writePayslip is private, so it is called by reflection with the PayslipPdf instance
            // as the receiver.
            PayslipPdf::class.java.getDeclaredMethod(
                "writePayslip", File::class.java, String::class.java, String::class.java, DesktopStaff::class.java, StaffPayslip::class.java
            ).apply { isAccessible = true }.invoke(PayslipPdf, file, "Green Valley School", "99999", staff, saved)
            val reader = PdfReader(file.absolutePath)
            // Text from every page is joined, so the checks do not depend on how the layout splits
            // pages.
            val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
            // Net 25000 − 2000 = 23000 with 20000 paid leaves the slip partially paid. The amounts
            // are formatted with "%.2f" in the JVM default locale.
            listOf("Ravi", "April 2026", "Net payable", "Rs " + "%.2f".format(23000.0), "Rs " + "%.2f".format(20000.0), "Partially paid")
                .forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }

            // Deleting the only payslip leaves the school with none.
            assertTrue(SalaryDataSync.deletePayslip(admin.uid, admin.token, saved))
            assertEquals(emptyList<StaffPayslip>(), SalaryDataSync.getAllPayslips(admin.uid, admin.token))
        }
    }

    @Test
    fun reportListsPartlyPaidUnderPendingAndEachPaymentUnderPaid() = BackendFixture().use { backend ->
        ObjectBox.init()
        val admin = backend.signIn("salaryreports@school.test")
        runBlocking {
            val partly = saveStaffMember(admin.uid, admin.token, DesktopStaff(name = "Partly", email = "p@school.test"))!!
            val full = saveStaffMember(admin.uid, admin.token, DesktopStaff(name = "Full", email = "f@school.test"))!!
            // Both members get the same structure and an April slip netting 23000. One pays 10000,
            // and the other pays all of it.
            listOf(partly to 10000.0, full to 23000.0).forEach { (member, paid) ->
                SalaryDataSync.upsertStructure(admin.uid, admin.token, structure.copy(staffId = member.id!!))
                SalaryDataSync.upsertPayslip(admin.uid, admin.token, StaffPayslip(staffId = member.id!!, month = "2026-04", basic = 20000.0, hra = 5000.0, pf = 1800.0, tax = 200.0, paidAmount = paid))
            }
            val isLoading = mutableStateOf(false)
            val status = mutableStateOf("")
            val pending = mutableStateOf(emptyList<SalaryReportRow>())
            val paid = mutableStateOf(emptyList<SalaryReportRow>())
            val staff = mutableStateOf(emptyList<SalaryReportRow>())
            loadReports(admin.uid, admin.token, isLoading, status, mutableStateOf("2026-04"), pending, paid, staff)

            // Only the partly paid slip is pending, with 23000 − 10000 = 13000 still owed.
            assertEquals(listOf("Partly" to "Partially paid"), pending.value.map { it.staffName to it.status })
            assertEquals(13000.0, pending.value.single().pending)
            // Every slip with a payment appears under paid, including the partly paid one.
            assertEquals(setOf("Partly", "Full"), paid.value.map { it.staffName }.toSet())
            // The status line gives the month label, then the counts of pending rows, paid slips
            // and staff.
            assertEquals("April 2026  ·  Pending 1  ·  Paid slips 2  ·  Staff 2", status.value)
            // Loading is cleared once the report is done.
            assertEquals(false, isLoading.value)
        }
    }
}
