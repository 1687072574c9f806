/*
 * Shows a table of today's attendance and message results, one row per class and section. A
 * LaunchedEffect keyed on the school, the token and a reload counter lists the class-section
 * pairs, fetches each pair's students in turn, and passes the resulting map to loadOverviewRows.
 * The Refresh button bumps the counter to run the effect again. The rows, loading flag and error
 * text are remembered state that the table reads. OverviewLine lays out the header and each row as
 * equal-width cells.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

/** Screen.Overview: today's attendance and messages, one row per class and section. */
@Composable
internal fun OverviewScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val rows = remember { mutableStateOf<List<OverviewRow>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // Only used as an effect key: changing its value reruns the load, and the number itself means
    // nothing.
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(schoolId, authToken, reload.value) {
        isLoading.value = true
        error.value = ""
        try {
            // Students are fetched one request per class-section, one after another; if two listed
            // pairs give the same OverviewClassKey, associate keeps the list read last.
            val studentsByClass = StudentDataSync.listClassSectionsShallow(schoolId, authToken).associate { key ->
                OverviewClassKey(key.className, key.section) to
                    StudentDataSync.getStudents(schoolId, key.className, key.section, authToken)
            }
            rows.value = loadOverviewRows(schoolId, authToken, studentsByClass)
        } catch (e: Exception) {
            // A failure keeps the rows from the last good load on screen, with this message above
            // them.
            error.value = "Could not load today's overview: ${e.message}"
        }
        // Reached after success or a caught failure, so the spinner stops in both cases.
        isLoading.value = false
    }

    ScreenFrame("Overview", onBack) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Today, ${SimpleDateFormat("dd-MM-yyyy").format(Date())}", style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
            if (isLoading.value) CircularProgressIndicator()
            // Disabled while a load runs; a click changes reload, which is a key of the effect
            // above.
            OutlinedButton(enabled = !isLoading.value, onClick = { reload.value++ }) { Text("Refresh") }
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colors.error)
        Spacer(Modifier.height(8.dp))
        OverviewLine(listOf("Class", "Section", "Students", "Present", "By Face", "Absent", "Messages"), header = true)
        Divider()
        // Needs a finished load, no rows and no error, so a failed load doesn't also claim that
        // there are no classes.
        if (!isLoading.value && rows.value.isEmpty() && error.value.isBlank()) Text("No classes yet.", Modifier.padding(8.dp))
        LazyColumn {
            // The rows come from the keys of a map, so each class and section pair appears once
            // and the item keys stay unique across reloads.
            items(rows.value, key = { "${it.className}|${it.section}" }) { row ->
                OverviewLine(
                    listOf(row.className, row.section, row.total.toString(), row.presentLabel, row.faceLabel, row.absentLabel, row.messageSuccessLabel)
                )
                Divider()
            }
        }
    }
}

@Composable
private fun OverviewLine(cells: List<String>, header: Boolean = false) {
    // The header gets a light tint of the primary colour; every line gets the same padding.
    Row(
        Modifier.fillMaxWidth()
            .then(if (header) Modifier.background(MaterialTheme.colors.primary.copy(alpha = 0.12f)) else Modifier)
            .padding(vertical = 8.dp, horizontal = 4.dp)
    ) {
        cells.forEach { OverviewCell(it, header) }
    }
}

@Composable
private fun RowScope.OverviewCell(text: String, header: Boolean) {
    // Every cell has weight 1, so the seven columns share the width evenly and the header lines up
    // with the data rows.
    Text(text, Modifier.weight(1f), fontWeight = if (header) FontWeight.Bold else FontWeight.Normal)
}
