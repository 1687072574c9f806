package com.example.bellerel.desktop

class SalaryDataSyncGetPayslipsThenByDescending1<T>(
    val thisThenByDescending: java.util.Comparator<T>,
) : java.util.Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        var v: Int = thisThenByDescending.compare(a, b)
        // Only ties on the wrapped comparator reach updatedAt, larger first; null updatedAt sorts
        // last.
        if (v != 0) return v
        return compareValues(
            (b as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
            (a as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
        )
    }
}
