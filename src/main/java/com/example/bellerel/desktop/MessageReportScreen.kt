/*
 * Shows the message reports stored on this computer for one school and lets the user delete them
 * all. The list lives in a remembered state filled from MessageReportStore whenever the school id
 * or the ObjectBox readiness flag changes. The Clear button only opens a confirmation dialog;
 * confirming clears the store for the school and reloads the list from it. Each report is drawn by
 * the private card composable.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

/** Screen.MessageReport ("Message History"): the school's sent messages, newest first, and Clear. */
@Composable
internal fun MessageReportScreen(schoolId: String, objectBoxReady: Boolean, onBack: () -> Unit) {
    val reports = remember { mutableStateOf<List<MessageReportEntity>>(emptyList()) }
    val confirmClear = remember { mutableStateOf(false) }

    // objectBoxReady is only a key here, so a change in readiness re-runs the load even though the
    // flag isn't passed to the store.
    LaunchedEffect(schoolId, objectBoxReady) {
        reports.value = MessageReportStore.listBySchool(schoolId)
    }

    ScreenFrame("Message History", onBack) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${reports.value.size} report(s)", Modifier.weight(1f))
            // Disabled while the list is empty, and a click only raises the confirm flag; nothing
            // is deleted until the dialog is confirmed.
            OutlinedButton(enabled = reports.value.isNotEmpty(), onClick = { confirmClear.value = true }) { Text("Clear History") }
        }
        Spacer(Modifier.height(8.dp))
        if (reports.value.isEmpty()) {
            Text("No messages sent yet.")
        }
        // The list is drawn even when empty. Rows are keyed by report id, so ids must be unique,
        // because Compose rejects duplicate keys in a lazy list.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(reports.value, key = { it.id }) { report -> MessageReportCard(report) }
        }
    }

    if (confirmClear.value) {
        // Confirming clears this school's reports, then reads the list back from the store rather
        // than emptying it locally, and closes the dialog. Dismissing or Cancel only closes it.
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Clear history") },
            text = { Text("Delete every message report of this school on this computer?") },
            confirmButton = {
                TextButton(onClick = {
                    MessageReportStore.clearBySchool(schoolId)
                    reports.value = MessageReportStore.listBySchool(schoolId)
                    confirmClear.value = false
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun MessageReportCard(report: MessageReportEntity) {
    Card(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text("${report.type}: ${report.className} ${report.section}", style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
                // The timestamp is taken as epoch milliseconds and shown as day-month-year with
                // 12-hour time and an AM/PM marker, in the default locale and time zone.
                Text(SimpleDateFormat("dd-MM-yyyy hh:mm a").format(Date(report.timestamp)), style = MaterialTheme.typography.caption)
            }
            Text("${report.sendingMethod} · sent ${report.successCount} of ${report.targetCount} · failed ${report.failCount}")
            // Failed and non-WhatsApp numbers are shown as the stored strings, each line only when
            // its string isn't blank, with the failed ones in red.
            if (report.failedNumbers.isNotBlank()) Text("Failed: ${report.failedNumbers}", color = Color(0xFFC62828))
            if (report.nonWhatsappNumbers.isNotBlank()) Text("Not on WhatsApp: ${report.nonWhatsappNumbers}")
            Spacer(Modifier.height(4.dp))
            Text(report.messageContent, style = MaterialTheme.typography.body2)
        }
    }
}
