/*
 * Checks SalaryErp's payslip arithmetic on one fixed slip. It covers gross pay with and without
 * proration by paid days, statutory deductions, net payable, the amount still owed, and a staff
 * member's position for a month.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.SalaryErp
import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SalaryErpTest {
    // Earnings 30000 plus a 1000 bonus; statutory 2600; fine and advance 1100; a negative concession.
    private val slip = StaffPayslip(
        month = "2026-04", workingDays = 30, paidDays = 15, basic = 20000.0, hra = 6000.0, transport = 2000.0,
        otherAllowance = 2000.0, bonus = 1000.0, pf = 1800.0, esi = 200.0, tax = 500.0, otherDeduction = 100.0,
        fine = 100.0, advance = 1000.0, concession = -50.0
    )

    @Test
    fun earningsAreProratedByPaidDaysAndTheBonusIsNot() {
        // The gross is 20000 + 6000 + 2000 + 2000 in earnings plus the 1000 bonus.
        assertEquals(31000.0, SalaryErp.fullGross(slip))
        // Earnings of 30000 × 15/30 = 15000, and the bonus is added whole, giving 16000.
        assertEquals(16000.0, SalaryErp.proratedGross(slip))
        // Paid days above working days give no more than the full gross.
        assertEquals(31000.0, SalaryErp.proratedGross(slip.copy(paidDays = 40)))
        // Zero working days skips proration instead of dividing by zero.
        assertEquals(31000.0, SalaryErp.proratedGross(slip.copy(workingDays = 0)))
    }

    @Test
    fun netIsProratedGrossLessStatutoryFineAndAdvanceNeverBelowZero() {
        // The statutory total is PF 1800 + ESI 200 + tax 500 + other 100.
        assertEquals(2600.0, SalaryErp.statutory(slip))
        // The net is 16000 − 2600 − fine 100 − advance 1000 = 12300. The negative concession
        // leaves it unchanged.
        assertEquals(12300.0, SalaryErp.netPayable(slip))
        // Zero earnings less 3700 of deductions is clamped to 0.
        assertEquals(0.0, SalaryErp.netPayable(slip.copy(paidDays = 0, bonus = 0.0)))
    }

    @Test
    fun statusFollowsWhatIsStillOwed() {
        assertEquals("Pending", SalaryErp.statusOf(slip))
        // 12300 − 5000 = 7300 still owed.
        assertEquals(7300.0, SalaryErp.pendingOf(slip.copy(paidAmount = 5000.0)))
        assertEquals("Partially paid", SalaryErp.statusOf(slip.copy(paidAmount = 5000.0)))
        assertEquals("Paid", SalaryErp.statusOf(slip.copy(paidAmount = 12300.0)))
        // Overpaying leaves nothing pending, not a negative amount.
        assertEquals(0.0, SalaryErp.pendingOf(slip.copy(paidAmount = 20000.0)))
    }

    @Test
    fun positionSumsTheMonthsSlipsElseTheStructureIsDue() {
        val structure = StaffSalaryStructure(basic = 25000.0, hra = 5000.0, pf = 1800.0, tax = 200.0)
        // The only slip is for March, so April's position comes from the structure: gross 30000,
        // deductions 2000, net 28000, and nothing paid.
        val due = SalaryErp.staffPosition(structure, listOf(slip.copy(month = "2026-03", paidAmount = 12300.0)), "2026-04")
        assertEquals(SalaryErp.StaffPosition(30000.0, 2000.0, 28000.0, 0.0, 28000.0, "Pending"), due)

        val twoSlips = listOf(slip.copy(paidAmount = 5000.0), slip.copy(paidAmount = 12300.0))
        val partly = SalaryErp.staffPosition(structure, twoSlips, "2026-04")
        // Both April slips count. Gross is 2 × 16000, deductions 2 × 3700, net 2 × 12300, and paid
        // 5000 + 12300, which leaves 7300 owed.
        assertEquals(SalaryErp.StaffPosition(32000.0, 7400.0, 24600.0, 17300.0, 7300.0, "Partially paid"), partly)

        // With no structure and no slips, the status is "No structure".
        assertEquals("No structure", SalaryErp.staffPosition(null, emptyList(), "2026-04").status)
    }
}
