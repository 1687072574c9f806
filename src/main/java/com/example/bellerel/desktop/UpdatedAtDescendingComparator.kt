package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeRecord

/** Orders fee records newest `updatedAt` first. */
class UpdatedAtDescendingComparator : Comparator<FeeRecord> {
    /**
     * Arguments are swapped so the larger updatedAt sorts first.
     */
    override fun compare(a: FeeRecord, b: FeeRecord) = compareValues(b.updatedAt, a.updatedAt)
}
