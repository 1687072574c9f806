package com.example.bellerel.desktop

class SalaryDataSyncGetAllPayslipsThenByDescending2<T>(
    val thisThenByDescending: java.util.Comparator<T>,
) : java.util.Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        var v: Int = thisThenByDescending.compare(a, b)
        // A nonzero wrapped result wins; ties order by updatedAt descending, with nulls last.
        if (v != 0) return v
        return compareValues(
            (b as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
            (a as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
        )
    }
}
