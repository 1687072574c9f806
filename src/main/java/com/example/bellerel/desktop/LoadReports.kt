/*
 * Builds the salary report lists for one school and the month held in the month state. It loads
 * staff, salary structures and payslips, and indexes structures and payslips by staff id. For each
 * member it builds one summary row, possibly one pending row, and one paid row per paid slip.
 * Results go into the MutableState holders that a Compose UI reads, and isLoading brackets the
 * whole load.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.SalaryErp
import com.example.eschoolrpg.shared.SalaryReportRow
import kotlinx.coroutines.CancellationException

internal suspend fun loadReports(
    schoolId: String,
    authToken: String,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    month: MutableState<String>,
    pendingRows: MutableState<List<SalaryReportRow>>,
    paidRows: MutableState<List<SalaryReportRow>>,
    staffRows: MutableState<List<SalaryReportRow>>
) {
    isLoading.value = true
    statusMessage.value = "Loading salary data..."
    // A failure is reported in the status line and the spinner still stops.
    try {
    val staff = loadSchoolStaff(schoolId, authToken)
    // associateBy keeps the last structure when a staff id repeats; a member with no structure
    // passes null to staffPosition.
    val structureByStaff = SalaryDataSync.getAllStructures(schoolId, authToken).associateBy { it.staffId }
    val slipsByStaff = SalaryDataSync.getAllPayslips(schoolId, authToken).groupBy { it.staffId }

    val pending = ArrayList<SalaryReportRow>()
    val paid = ArrayList<SalaryReportRow>()
    val summary = ArrayList<SalaryReportRow>()

    staff.forEach { member ->
        val id = member.id.orEmpty()
        val structure = structureByStaff[id]
        val staffSlips = slipsByStaff[id].orEmpty()
        val position = SalaryErp.staffPosition(structure, staffSlips, month.value)
        val row = SalaryReportRow(
            staffId = id,
            staffName = member.name.orEmpty(),
            designation = member.designation.orEmpty(),
            mobile = member.mobileNo.orEmpty(),
            month = month.value,
            gross = position.gross,
            deduct = position.deduct,
            net = position.net,
            paid = position.paidThisMonth,
            pending = position.pendingThisMonth,
            status = position.status
        )
        // Every staff member adds exactly one summary row, so the Staff count in the status line
        // equals the number of staff loaded.
        summary += row
        // Any one test is enough. For example, a status of "PENDING" with pendingThisMonth of 0
        // still lists the member, since the case is ignored.
        if (position.pendingThisMonth > 0 || position.status.equals("Pending", ignoreCase = true) || position.status.equals("Partially paid", ignoreCase = true)) {
            pending += row
        }

        // One paid row per payslip of the selected month that has a payment
        staffSlips.forEach { slip ->
            if (slip.month == month.value && slip.paidAmount > 0) {
                paid += SalaryReportRow(
                    staffId = id,
                    staffName = member.name.orEmpty(),
                    designation = member.designation.orEmpty(),
                    mobile = member.mobileNo.orEmpty(),
                    month = month.value,
                    gross = SalaryErp.fullGross(slip),
                    deduct = SalaryErp.statutory(slip),
                    net = SalaryErp.netPayable(slip),
                    paid = slip.paidAmount,
                    pending = SalaryErp.pendingOf(slip),
                    status = SalaryErp.statusOf(slip),
                    receiptNo = slip.payslipNo,
                    paymentMode = slip.paymentMode
                )
            }
        }
    }

    // The states are assigned only after the loop finishes, so the UI never sees half-built lists;
    // on an exception the earlier lists stay as they were.
    pendingRows.value = pending
    paidRows.value = paid
    staffRows.value = summary
    // Paid counts slips, not people, so a member with two paid slips this month adds 2.
    statusMessage.value = "${SalaryErp.formatMonthLabel(month.value)}  ·  Pending ${pending.size}  ·  Paid slips ${paid.size}  ·  Staff ${summary.size}"
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends, rather than showing up as a load
        // error in the status line.
        throw e
    } catch (e: Exception) {
        statusMessage.value = "Could not load salary data: ${e.message}"
    } finally {
        isLoading.value = false
    }
}
