package com.example.bellerel.desktop

import java.util.Calendar

/** The key of one student's status on one day in the report's attendance map. */
internal fun attendanceKey(dateStr: String, srNo: String): String = "$dateStr/$srNo"

/**
 * The report cell's code: "H" on a holiday of the calendar, else "P" or "A" as the day's record
 * says, else "H" on a Sunday, else "-" (no record).
 */
internal fun attendanceCodeForCell(
    attendance: Map<String, String>,
    holidays: Set<String>,
    dateStr: String,
    dayOfWeek: Int,
    srNo: String?,
): String {
    if (dateStr in holidays) return "H"
    val status = srNo?.let { attendance[attendanceKey(dateStr, it)] }
    return when {
        status == "Present" -> "P"
        status == "Absent" -> "A"
        dayOfWeek == Calendar.SUNDAY -> "H"
        else -> "-"
    }
}
