/*
 * Orders DesktopStaff by name, using case-sensitive string comparison.
 */
package com.example.bellerel.desktop

import kotlin.comparisons.compareValues

class StaffByNameComparator : Comparator<DesktopStaff> {
    /**
     * Null names count as empty, so they sort first.
     */
    override fun compare(a: DesktopStaff, b: DesktopStaff): Int = compareValues(a.name ?: "", b.name ?: "")
}
