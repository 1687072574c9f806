package com.example.bellerel.desktop

import java.util.Comparator

class StaffActivityLogByTimestampDescending : Comparator<DesktopStaffActivityLog> {
    /**
     * Arguments are swapped so the newest logs come first.
     */
    override fun compare(a: DesktopStaffActivityLog, b: DesktopStaffActivityLog): Int =
        compareValues(b.timestamp, a.timestamp)
}
