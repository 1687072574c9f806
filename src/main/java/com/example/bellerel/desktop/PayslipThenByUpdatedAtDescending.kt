package com.example.bellerel.desktop

class PayslipThenByUpdatedAtDescending<T>(
    val first: java.util.Comparator<T>,
) : java.util.Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        var v: Int = first.compare(a, b)
        // Only ties on the wrapped comparator reach updatedAt, larger first; null updatedAt sorts
        // last.
        if (v != 0) return v
        return compareValues(
            (b as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
            (a as com.example.eschoolrpg.shared.StaffPayslip).updatedAt,
        )
    }
}
