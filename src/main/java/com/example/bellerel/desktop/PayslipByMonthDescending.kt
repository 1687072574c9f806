package com.example.bellerel.desktop

/**
 * Orders by StaffPayslip month descending; non-payslip elements fail the cast.
 */
class PayslipByMonthDescending<T>() : java.util.Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ) = compareValues(
        ((b as com.example.eschoolrpg.shared.StaffPayslip).month as Comparable<Any>),
        ((a as com.example.eschoolrpg.shared.StaffPayslip).month as Comparable<Any>),
    )
}
