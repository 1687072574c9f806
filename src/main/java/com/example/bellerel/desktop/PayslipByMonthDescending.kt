/*
 * A comparator that compares b's month to a's with compareValues, where a null month counts as
 * smallest and so comes last.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.StaffPayslip

/**
 * Orders payslips by month descending.
 */
class PayslipByMonthDescending() : java.util.Comparator<StaffPayslip> {
    override fun compare(
        a: StaffPayslip,
        b: StaffPayslip,
    ) = compareValues(
        b.month,
        a.month,
    )
}
