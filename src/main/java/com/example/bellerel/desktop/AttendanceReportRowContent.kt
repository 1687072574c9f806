/*
 * Adds one lazy-list item per student to a month attendance grid: a fixed-width block with the row
 * number, name and roll, then a horizontally scrolling strip with one cell per day. The strip
 * scrolls with the ScrollState passed in as headerScrollState, so anything else driving that same
 * state moves in step with every row. For each day the code builds a dd-MM-yyyy date and weekday,
 * asks attendanceCodeForCell for a code using the attendance map, holiday set and the student's
 * srNo, and colours the cell by that code.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.eschoolrpg.shared.Student
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Extension on LazyListScope, so it must be called inside a lazy list's content block.
 * selectedYear and selectedMonth must hold integer text, because toInt throws
 * NumberFormatException otherwise.
 */
internal fun LazyListScope.AttendanceReportRowContent(
    students: List<Student>,
    headerScrollState: ScrollState,
    daysInMonth: Int,
    selectedYear: MutableState<String>,
    selectedMonth: MutableState<String>,
    attendanceData: MutableState<Map<String, String>>,
    holidayData: MutableState<Set<String>>,
) {
    // Even indices get a white background and odd ones a near-white one, giving striped rows. The
    // badge shows index + 1, so the first student is numbered 1.
    itemsIndexed(students) { index, student ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (index % 2 == 0) Color.White else Color(0xFFFCFCFC))
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 260dp width makes every row's day strip start at the same horizontal
            // offset.
            Row(
                modifier = Modifier.width(260.dp).padding(start = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.size(34.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colors.primary.copy(alpha = 0.10f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "${index + 1}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colors.primary
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A null name shows "Unknown" and a null roll shows "-".
                    Text(
                        text = student.studentName ?: "Unknown",
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Roll: ${student.rollNo ?: "-"}",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(headerScrollState)
            ) {
                // daysInMonth comes from the caller. Calendar is lenient by default, so a day past
                // the month's end rolls over: day 30 with month "2" in a non-leap year formats as
                // 02-03 of that year.
                for (day in 1..daysInMonth) {
                    // selectedMonth is 1-based while Calendar months are 0-based, so "3" becomes
                    // index 2 (March). getInstance keeps the current time of day, which the date
                    // pattern ignores.
                    val cal = Calendar.getInstance().apply {
                        set(selectedYear.value.toInt(), selectedMonth.value.toInt() - 1, day)
                    }
                    // Locale.US keeps the digits ASCII. For year 2024, month "3" and day 5,
                    // dateStr is "05-03-2024", the key passed to attendanceCodeForCell.
                    val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.US)
                    val dateStr = sdf.format(cal.time)
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
                    val cellCode = attendanceCodeForCell(
                        attendanceData.value,
                        holidayData.value,
                        dateStr,
                        cal.get(Calendar.DAY_OF_WEEK),
                        student.srNo
                    )
                    // Cell background and content colour per attendance code
                    val (bg, fg) = when (cellCode) {
                        "P" -> Color(0xFF4CAF50).copy(alpha = 0.10f) to Color(0xFF2E7D32)
                        "A" -> Color(0xFFF44336).copy(alpha = 0.10f) to Color(0xFFC62828)
                        "H" -> Color(0xFF2196F3).copy(alpha = 0.10f) to Color(0xFF1565C0)
                        else -> Color.Transparent to Color.LightGray
                    }

                    // Each day column is 42dp wide, which keeps the cells lined up across rows.
                    Box(modifier = Modifier.width(42.dp), contentAlignment = Alignment.Center) {
                        // Only "-" is drawn as an empty cell with no border and light text. Any
                        // other code outside P, A and H still gets a transparent background with a
                        // border and bold text.
                        Surface(
                            modifier = Modifier.size(28.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = bg,
                            border = if (cellCode != "-") BorderStroke(1.dp, fg.copy(alpha = 0.2f)) else null
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = cellCode,
                                    fontSize = 10.sp,
                                    fontWeight = if (cellCode != "-") FontWeight.Bold else FontWeight.Light,
                                    color = fg
                                )
                            }
                        }
                    }
                }
            }
        }
        // The divider is emitted inside the same item, so it scrolls and recycles with its row.
        Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFEEEEEE), thickness = 1.dp)
    }
}
