/*
 * Renders an exam card's text lines from a MainExamModel, reading only its result name, class,
 * section and its subjects' dates.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The body of an exam card on the Result screen: name, class, subject count and the first and last date. */
@Composable
fun MainExamCardContent(exam: MainExamModel) {
    val subjects = exam.subjects.orEmpty()
    // Dates are trimmed and blank ones dropped, so the date line counts only subjects that have a
    // date. The range uses the first and last in list order, not sorted: dates "02-03", "05-03"
    // and "04-03" read "02-03 – 04-03".
    val dates = subjects.map { it.date.trim() }.filter { it.isNotEmpty() }
    Column(Modifier.padding(12.dp)) {
        Text(exam.resultName.ifBlank { "Exam" }, fontWeight = FontWeight.SemiBold, color = FeeUi.TextPrimary)
        Text("Class ${exam.className}-${exam.section}", color = FeeUi.TextSecondary)
        Text(if (subjects.size == 1) "1 subject" else "${subjects.size} subjects", color = FeeUi.TextSecondary)
        if (dates.isNotEmpty()) {
            Text(if (dates.size == 1) dates.first() else "${dates.first()} – ${dates.last()}", color = FeeUi.TextSecondary)
        }
    }
}
