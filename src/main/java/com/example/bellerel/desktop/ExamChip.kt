/*
 * Shows a small coloured label for an exam by comparing its parsed dates with the system's current
 * date. Each date string goes through ExamScheduleSubjectDeduper.parseDate, is converted from
 * Calendar to LocalDate, and is then classified. The composable maps the result to text and FeeUi
 * colours, or draws nothing.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Calendar

/**
 * NONE means no date could be parsed, and then no chip is drawn.
 */
private enum class ExamChip {
    UPCOMING,
    TODAY,
    DONE,
    NONE,
}

/** The status chip of an exam from its dates; nothing is shown when no date can be read. */
@Composable
internal fun ExamStatusChip(dates: List<String?>) {
    val (label, color, background) = when (examChip(dates)) {
        ExamChip.TODAY -> Triple("Today", FeeUi.Pending, FeeUi.PendingBg)
        ExamChip.UPCOMING -> Triple("Upcoming", FeeUi.Set, FeeUi.SetBg)
        ExamChip.DONE -> Triple("Done", FeeUi.Paid, FeeUi.PaidBg)
        ExamChip.NONE -> return
    }
    Text(
        label,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier.background(background, RoundedCornerShape(12.dp)).padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

private fun examChip(dates: List<String?>): ExamChip {
    val days = dates.mapNotNull { ExamScheduleSubjectDeduper.parseDate(it) }
        .map { LocalDate.of(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }
    val today = LocalDate.now()
    return when {
        days.isEmpty() -> ExamChip.NONE
        // The order sets priority: a date today wins over any past or future date, and a future
        // date wins over past ones, so only an all-past list is DONE.
        days.any { it == today } -> ExamChip.TODAY
        days.any { it.isAfter(today) } -> ExamChip.UPCOMING
        else -> ExamChip.DONE
    }
}
