/*
 * Builds the school-wide pending, overdue, collection and class-wise reports from students,
 * templates and payments, and shows them in tabs. buildFeeReports reuses the fee card summaries,
 * so a student's report figures match that student's fee card. The screen loads all three lists
 * off the main thread whenever the school, the token or a refresh counter changes, then rebuilds
 * the reports in one go.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.FeeCollectionRow
import com.example.eschoolrpg.shared.FeeErp
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeReportRow
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The four reports from the school's students, templates and payments, each student's figures as
 * on the fee card: pending (something left, most first), overdue (a past-due fee left, longest
 * first), the collection (every payment, newest first) and one summary per class and section, whose
 * defaulters are the students with an overdue fee.
 */
internal fun buildFeeReports(students: List<Student>, templates: List<FeeTemplate>, fees: List<FeeRecord>): BuiltFeeReports {
    // One summary per student key. Because the map is built from this same students list, the
    // getValue lookup below always finds an entry.
    val summaries = buildFeeCardSummaries(students, templates, fees)
    val rows = students.map { student ->
        val summary = summaries.getValue(studentFeeKey(student))
        FeeReportRow(
            srNo = student.srNo.orEmpty(),
            studentName = student.studentName.orEmpty(),
            fatherName = student.fatherName.orEmpty(),
            mobile = student.mobileNo.orEmpty(),
            className = student.classes.orEmpty(),
            section = student.section.orEmpty(),
            setTotal = summary.setTotal,
            paid = summary.paid,
            pending = summary.pending,
            overdueDays = summary.overdueDays
        )
    }
    // Maps each student key to the student's name. A payment whose key matches no student appears
    // in the collection with an empty name.
    val names = students.associate { studentFeeKey(it) to it.studentName.orEmpty() }
    // Zero-amount records are left out, so the collection lists actual receipts, newest first.
    val collection = fees.filter { it.paidAmount > 0 }
        .sortedByDescending { FeeErp.paymentMillis(it) }
        .map { fee ->
            FeeCollectionRow(
                srNo = fee.srNo,
                studentName = names[feeKey(fee)].orEmpty(),
                className = fee.className,
                section = fee.section,
                installmentName = fee.installmentName,
                amount = fee.paidAmount,
                receiptNo = fee.receiptNo.ifBlank { FeeErp.generateReceiptNo(FeeErp.paymentMillis(fee)) },
                paymentMode = fee.paymentMode,
                paymentDate = FeeErp.paymentMillis(fee)
            )
        }
    // Groups students by class and section. A defaulter is any student with at least one overdue
    // fee, whatever the amount left.
    val classSummary = rows.groupBy { it.className to it.section }
        .map { (key, sectionRows) ->
            ClassFeeSummary(
                className = key.first,
                section = key.second,
                studentCount = sectionRows.size,
                defaulterCount = sectionRows.count { it.overdueDays > 0 },
                setTotal = sectionRows.sumOf { it.setTotal },
                paid = sectionRows.sumOf { it.paid },
                pending = sectionRows.sumOf { it.pending }
            )
        }
        .sortedWith(compareBy({ it.className }, { it.section }))
    // Pending is ordered by amount left and overdue by the longest delay, both largest first.
    return BuiltFeeReports(
        pending = rows.filter { it.pending > 0 }.sortedByDescending { it.pending },
        overdue = rows.filter { it.overdueDays > 0 }.sortedByDescending { it.overdueDays },
        collection = collection,
        classSummary = classSummary
    )
}

/** Fees Reports: pending, overdue, collection and class-wise tabs over the whole school. */
@Composable
internal fun FeesReportsScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val reports = remember { mutableStateOf<BuiltFeeReports?>(null) }
    val loading = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(0) }
    // Incrementing this counter changes the effect's key, which reruns the load; that is how
    // Refresh works.
    val reloadTick = remember { mutableStateOf(0) }

    LaunchedEffect(schoolId, authToken, reloadTick.value) {
        loading.value = true
        // The reports are built on the IO dispatcher together with the loading. The previous
        // reports stay on screen until the new ones replace them.
        reports.value = withContext(Dispatchers.IO) {
            val students = StudentDataSync.loadAllStudentsPreferLocal(schoolId, authToken)
            val templates = FeeTemplateDataSync.getAllTemplates(schoolId, authToken)
            val fees = FeeDataSync.getAllFees(schoolId, authToken)
            buildFeeReports(students, templates, fees)
        }
        loading.value = false
    }

    ScreenFrame("Fees Reports", onBack) {
        // Null only before the first load finishes; until then, no tab content is drawn.
        val built = reports.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (built == null) "Loading fee data..."
                else "Pending ${built.pending.size} · Overdue ${built.overdue.size} · Payments ${built.collection.size}" +
                    " · Collected ${FeeUi.rs(built.collection.sumOf { it.amount })}" +
                    " · Outstanding ${FeeUi.rs(built.classSummary.sumOf { it.pending })}",
                modifier = Modifier.weight(1f),
                color = FeeUi.TextSecondary
            )
            if (loading.value) CircularProgressIndicator(Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            // Disabled while a load is running, so a refresh cannot start a second overlapping
            // reload.
            OutlinedButton(onClick = { reloadTick.value++ }, enabled = !loading.value) { Text("Refresh") }
        }
        Spacer(Modifier.height(8.dp))
        val titles = listOf("Pending", "Overdue", "Collection", "Class-wise")
        TabRow(selectedTabIndex = tab.value) {
            titles.forEachIndexed { index, title ->
                Tab(selected = tab.value == index, onClick = { tab.value = index }, text = { Text(title) })
            }
        }
        if (built != null) when (tab.value) {
            0, 1 -> {
                // The pending and overdue tabs share one layout and differ only in which rows they
                // show.
                val rows = if (tab.value == 0) built.pending else built.overdue
                ReportHeader("SR", "Student", "Father", "Mobile", "Class", "Set", "Paid", "Pending", "Overdue")
                LazyColumn {
                    items(rows) { row ->
                        ReportLine(
                            row.srNo, row.studentName, row.fatherName, row.mobile, "${row.className}-${row.section}",
                            FeeUi.rs(row.setTotal), FeeUi.rs(row.paid), FeeUi.rs(row.pending),
                            if (row.overdueDays > 0) "${row.overdueDays} days" else "-"
                        )
                    }
                }
            }
            2 -> {
                ReportHeader("Date", "Receipt", "SR", "Student", "Class", "Fee", "Amount", "Mode")
                LazyColumn {
                    items(built.collection) { row ->
                        ReportLine(
                            FeeErp.formatDate(row.paymentDate), row.receiptNo, row.srNo, row.studentName,
                            "${row.className}-${row.section}", row.installmentName, FeeUi.rs(row.amount), row.paymentMode.ifBlank { "-" }
                        )
                    }
                }
            }
            else -> {
                ReportHeader("Class", "Students", "Defaulters", "Set", "Paid", "Pending")
                LazyColumn {
                    items(built.classSummary) { row ->
                        ReportLine(
                            "${row.className}-${row.section}", row.studentCount.toString(), row.defaulterCount.toString(),
                            FeeUi.rs(row.setTotal), FeeUi.rs(row.paid), FeeUi.rs(row.pending)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The header's cells must match the number of cells in its tab's lines, because the column widths
 * come from the cell count.
 */
@Composable
private fun ReportHeader(vararg cells: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        cells.forEach { ReportCell(it, bold = true) }
    }
    Divider()
}

/**
 * Each line is followed by a thin divider in the card stroke colour.
 */
@Composable
private fun ReportLine(vararg cells: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start) {
        cells.forEach { ReportCell(it, bold = false) }
    }
    Divider(color = FeeUi.CardStroke)
}

/**
 * Every cell takes an equal share of the row, so header and line columns line up whenever they
 * have the same number of cells.
 */
@Composable
private fun RowScope.ReportCell(text: String, bold: Boolean) {
    Text(
        text,
        modifier = Modifier.weight(1f).padding(end = 6.dp),
        style = MaterialTheme.typography.body2,
        fontWeight = if (bold) FontWeight.Bold else null,
        color = FeeUi.TextPrimary
    )
}
