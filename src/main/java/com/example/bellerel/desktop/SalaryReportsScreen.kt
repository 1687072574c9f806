/*
 * Shows one month's salary report rows in three tabs, Pending, Paid and Staff, each titled with
 * its row count. loadReports fills all three lists from the month text at the same time. It runs
 * when the screen opens or the school or token changes, and again on Load. The month field is free
 * text, so loadReports gets whatever the user typed. SalaryReportRowCard draws each row and adds
 * the receipt number and payment mode only on the Paid tab.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.SalaryReportRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Salary reports for a month (yyyy-MM): pending, paid and staff tabs under the status line.
 */
@Composable
internal fun SalaryReportsScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    // Starts at the current month in yyyy-MM form, formatted with a fixed English locale.
    val month = remember { mutableStateOf(SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(Date())) }
    val pendingRows = remember { mutableStateOf<List<SalaryReportRow>>(emptyList()) }
    val paidRows = remember { mutableStateOf<List<SalaryReportRow>>(emptyList()) }
    val staffRows = remember { mutableStateOf<List<SalaryReportRow>>(emptyList()) }
    // The tab index: 0 is Pending, 1 is Paid and 2 is Staff, matching the order of tabs below.
    var tab by remember { mutableStateOf(0) }
    // Launches loadReports in the screen's coroutine scope and hands it every state holder it
    // fills, including the loading flag and the status line.
    val load = {
        scope.launch { loadReports(schoolId, authToken, isLoading, statusMessage, month, pendingRows, paidRows, staffRows) }
    }

    // The first load; it is keyed on the school and the token, so a new session loads again.
    LaunchedEffect(schoolId, authToken) { load() }

    ScreenFrame("Salary Reports", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(month.value, { month.value = it }, label = { Text("Month (yyyy-MM)") }, singleLine = true)
            Spacer(Modifier.width(12.dp))
            // Disabled while isLoading is set; loadReports is the code that manages that flag.
            Button(onClick = { load() }, enabled = !isLoading.value) { Text("Load") }
            Spacer(Modifier.width(12.dp))
            if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        Text(statusMessage.value, modifier = Modifier.padding(vertical = 8.dp))
        // Rebuilt on each recomposition, so the tab titles always show the current counts.
        val tabs = listOf("Pending" to pendingRows.value, "Paid" to paidRows.value, "Staff" to staffRows.value)
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, (title, rows) ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text("$title (${rows.size})") })
            }
        }
        // tab is only ever set to one of the three indices below, so this lookup stays in range.
        val rows = tabs[tab].second
        // Shown above the list, which is empty for this tab.
        if (rows.isEmpty()) Text("Nothing to show.", modifier = Modifier.padding(8.dp))
        LazyColumn(Modifier.fillMaxWidth()) {
            // paidTab is true only for index 1, the Paid tab.
            items(rows) { row -> SalaryReportRowCard(row, paidTab = tab == 1) }
        }
    }
}

@Composable
private fun SalaryReportRowCard(row: SalaryReportRow, paidTab: Boolean) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 2.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.staffName, style = MaterialTheme.typography.subtitle1)
                // A blank designation or mobile is left out, so no stray separator shows; if both
                // are blank the line is empty.
                Text(listOf(row.designation, row.mobile).filter { it.isNotBlank() }.joinToString(" · "), color = Color.Gray)
                if (paidTab) Text("${row.receiptNo}  ·  ${row.paymentMode}", color = Color.Gray)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Gross ${rupees(row.gross)}  ·  Deductions ${rupees(row.deduct)}  ·  Net ${rupees(row.net)}")
                Text("Paid ${rupees(row.paid)}  ·  Pending ${rupees(row.pending)}  ·  ${row.status}")
            }
        }
    }
}
