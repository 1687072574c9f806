package com.example.eschoolrpg.shared

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Salary arithmetic shared by the salary screen, the reports and the payslip PDF. Amounts are
 * rupees rounded to paise; a negative entry counts as zero.
 */
object SalaryErp {

    /** A staff member's figures for one month. */
    data class StaffPosition(
        val gross: Double,
        val deduct: Double,
        val net: Double,
        val paidThisMonth: Double,
        val pendingThisMonth: Double,
        val status: String
    )

    /**
     * The month's payslips summed; with none, the structure's full month is due. A member with
     * neither has nothing due and the status "No structure".
     */
    fun staffPosition(structure: StaffSalaryStructure?, slips: List<StaffPayslip>, month: String): StaffPosition {
        val monthSlips = slips.filter { it.month == month }
        if (monthSlips.isEmpty()) {
            if (structure == null) return StaffPosition(0.0, 0.0, 0.0, 0.0, 0.0, "No structure")
            val gross = fullGross(structure)
            val deduct = statutory(structure)
            val net = round2((gross - deduct).coerceAtLeast(0.0))
            return StaffPosition(gross, deduct, net, 0.0, net, statusFor(0.0, net))
        }
        val paid = round2(monthSlips.sumOf { it.paidAmount.coerceAtLeast(0.0) })
        val pending = round2(monthSlips.sumOf { pendingOf(it) })
        return StaffPosition(
            gross = round2(monthSlips.sumOf { proratedGross(it) }),
            deduct = round2(monthSlips.sumOf { totalDeductions(it) }),
            net = round2(monthSlips.sumOf { netPayable(it) }),
            paidThisMonth = paid,
            pendingThisMonth = pending,
            status = statusFor(paid, pending)
        )
    }

    /** The month's earnings before proration: basic, HRA, transport, other allowance and bonus. */
    fun fullGross(slip: StaffPayslip): Double = round2(earnings(slip) + slip.bonus.coerceAtLeast(0.0))

    fun fullGross(structure: StaffSalaryStructure): Double = round2(
        structure.basic.coerceAtLeast(0.0) + structure.hra.coerceAtLeast(0.0) +
            structure.transport.coerceAtLeast(0.0) + structure.otherAllowance.coerceAtLeast(0.0)
    )

    /**
     * Earnings scaled by paid days over working days (paid days kept within 0..working days), plus
     * the bonus in full. Without working days nothing is scaled.
     */
    fun proratedGross(slip: StaffPayslip): Double {
        val ratio = if (slip.workingDays <= 0) 1.0
        else slip.paidDays.coerceIn(0, slip.workingDays).toDouble() / slip.workingDays
        return round2(earnings(slip) * ratio + slip.bonus.coerceAtLeast(0.0))
    }

    /** PF, ESI, tax and other deduction. */
    fun statutory(slip: StaffPayslip): Double = round2(
        slip.pf.coerceAtLeast(0.0) + slip.esi.coerceAtLeast(0.0) +
            slip.tax.coerceAtLeast(0.0) + slip.otherDeduction.coerceAtLeast(0.0)
    )

    fun statutory(structure: StaffSalaryStructure): Double = round2(
        structure.pf.coerceAtLeast(0.0) + structure.esi.coerceAtLeast(0.0) +
            structure.tax.coerceAtLeast(0.0) + structure.otherDeduction.coerceAtLeast(0.0)
    )

    /** Prorated gross less statutory, fine, advance and concession; never below zero. */
    fun netPayable(slip: StaffPayslip): Double =
        round2((proratedGross(slip) - totalDeductions(slip)).coerceAtLeast(0.0))

    /** What is still owed on this payslip. */
    fun pendingOf(slip: StaffPayslip): Double =
        round2((netPayable(slip) - slip.paidAmount.coerceAtLeast(0.0)).coerceAtLeast(0.0))

    /** "Paid" when nothing is owed, "Partially paid" when some was paid, else "Pending". */
    fun statusOf(slip: StaffPayslip): String = statusFor(slip.paidAmount, pendingOf(slip))

    /** "2026-04" gives "April 2026"; anything else comes back unchanged. */
    fun formatMonthLabel(month: String): String = runCatching {
        val parser = SimpleDateFormat("yyyy-MM", Locale.ENGLISH).apply { isLenient = false }
        SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(parser.parse(month))
    }.getOrDefault(month)

    /** dd-MM-yyyy; no date (0 or less) gives "". */
    fun formatDate(millis: Long): String =
        if (millis <= 0L) "" else SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date(millis))

    /** The payment date, else the creation time, else the last update. */
    fun paymentMillis(slip: StaffPayslip): Long = when {
        slip.paymentDate > 0L -> slip.paymentDate
        slip.createdAt > 0L -> slip.createdAt
        else -> slip.updatedAt
    }

    /** "PS-yyyyMMdd-HHmmssSSS" of the given time. */
    fun generatePayslipNo(millis: Long): String =
        "PS-" + SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.ENGLISH).format(Date(millis))

    private fun earnings(slip: StaffPayslip): Double =
        slip.basic.coerceAtLeast(0.0) + slip.hra.coerceAtLeast(0.0) +
            slip.transport.coerceAtLeast(0.0) + slip.otherAllowance.coerceAtLeast(0.0)

    private fun totalDeductions(slip: StaffPayslip): Double = round2(
        statutory(slip) + slip.fine.coerceAtLeast(0.0) + slip.advance.coerceAtLeast(0.0) +
            slip.concession.coerceAtLeast(0.0)
    )

    private fun statusFor(paid: Double, pending: Double): String = when {
        pending <= 0.0 -> "Paid"
        paid > 0.0 -> "Partially paid"
        else -> "Pending"
    }

    private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0
}
