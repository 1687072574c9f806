/*
 * Wraps another payslip comparator and breaks its ties by updatedAt; for example, wrapping
 * PayslipByMonthDescending orders payslips by month and then newest update first within each
 * month.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.StaffPayslip

class PayslipThenByUpdatedAtDescending(
    val first: java.util.Comparator<StaffPayslip>,
) : java.util.Comparator<StaffPayslip> {
    override fun compare(
        a: StaffPayslip,
        b: StaffPayslip,
    ): Int {
        val v: Int = first.compare(a, b)
        // Only ties on the wrapped comparator reach updatedAt, larger first.
        if (v != 0) return v
        return compareValues(
            b.updatedAt,
            a.updatedAt,
        )
    }
}
