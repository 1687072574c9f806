/*
 * Shows one student's fee ledger as a dialog. It reloads through reloadLedger when the student
 * changes or after a save or delete. The dialog owns the template and payment lists as remembered
 * states; reloadLedger fills them off the main thread, then reports them to onLoaded on the first
 * load and to onChanged afterwards. Inline edit and delete cards are driven by the editing and
 * deleting states, each holding at most one record. A state still set after saveFeeEdit or
 * deleteFee returns is read as a failure and shown as a status message.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.eschoolrpg.shared.FeeErp
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the templates of the student's class and section and the student's payments into the
 * ledger's states, then hands both lists to onChanged. A blank srNo loads no payments.
 */
internal fun reloadLedger(
    scope: CoroutineScope,
    schoolId: String,
    className: String,
    section: String,
    authToken: String,
    srNo: String?,
    onChanged: (List<FeeTemplate>, List<FeeRecord>) -> Unit,
    loading: MutableState<Boolean>,
    templates: MutableState<List<FeeTemplate>>,
    fees: MutableState<List<FeeRecord>>
) {
    // The load runs in the caller's scope, and the function returns before any data arrives. With
    // the dialog's remembered scope, leaving the dialog cancels a load in flight.
    scope.launch {
        loading.value = true
        try {
            // Templates load first. If that request throws, payments are not fetched and the
            // exception leaves the coroutine after finally has cleared loading.
            templates.value = withContext(Dispatchers.IO) {
                FeeTemplateDataSync.getTemplates(schoolId, className, section, authToken)
            }
            // A null or blank srNo sets the empty list without making a request.
            fees.value = if (srNo.isNullOrBlank()) emptyList() else withContext(Dispatchers.IO) {
                FeeDataSync.getFees(schoolId, className, section, srNo, authToken)
            }
        } finally {
            // Clearing the flag in finally means a failed request still hides the spinner.
            loading.value = false
        }
        // This line is reached only when both loads succeed, so a failure never reports
        // half-updated lists. It passes the state values, so with a blank srNo it reports the
        // empty list just set.
        onChanged(templates.value, fees.value)
    }
}

/**
 * A student's payments, newest first, with edit, delete and receipt. onLoaded gets the lists of the
 * first load, onChanged those reloaded after an edit or a delete.
 */
@Composable
internal fun FeeLedgerDialog(
    schoolId: String,
    authToken: String,
    student: Student,
    onLoaded: (List<FeeTemplate>, List<FeeRecord>) -> Unit,
    onChanged: (List<FeeTemplate>, List<FeeRecord>) -> Unit,
    onDismiss: () -> Unit
) {
    // Reloads, saves and deletes all run in this scope, which is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A missing class or section becomes an empty string, and that string is still passed to the
    // template and payment queries.
    val className = student.classes.orEmpty()
    val section = student.section.orEmpty()
    val srNo = student.srNo
    // Only reloadLedger fills these two lists. They feed both the summary line and the payment
    // list.
    val templates = remember { mutableStateOf<List<FeeTemplate>>(emptyList()) }
    val fees = remember { mutableStateOf<List<FeeRecord>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<FeeRecord?>(null) }
    val deleting = remember { mutableStateOf<FeeRecord?>(null) }
    // The edit form's fields are held as text. They are copied from a record when its Edit is
    // pressed and parsed only on Save.
    val paidText = remember { mutableStateOf("") }
    val concessionText = remember { mutableStateOf("") }
    val fineText = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // Holds the error text of the last save or delete. Each finished attempt sets or blanks it,
    // and blank hides it.
    val status = remember { mutableStateOf("") }

    // Keyed on student, so switching students reloads. This first load goes to onLoaded, not
    // onChanged.
    LaunchedEffect(student) {
        reloadLedger(scope, schoolId, className, section, authToken, srNo, onLoaded, loading, templates, fees)
    }

    // With the platform default width turned off, the fixed 920 dp width below takes effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(920.dp).height(620.dp), shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Ledger · ${student.studentName.orEmpty()} · SR ${srNo.orEmpty()} · Class $className-$section",
                        style = MaterialTheme.typography.h6,
                        modifier = Modifier.weight(1f)
                    )
                    if (loading.value) CircularProgressIndicator(Modifier.size(24.dp))
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                // Recomputed from the current lists on each recomposition, so it follows every
                // reload.
                val summary = feeCardSummary(templates.value, fees.value)
                Text(
                    "${summary.setFeesLine}   ${summary.paidHistoryLine}   ${summary.pendingLine}",
                    color = FeeUi.TextSecondary
                )
                if (summary.hasOverdue) Text(summary.overdueInstallmentsLine, color = FeeUi.Overdue)
                if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colors.error)
                Spacer(Modifier.height(8.dp))

                // A null value hides the edit card, so at most one record is edited at a time.
                editing.value?.let { fee ->
                    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp), backgroundColor = FeeUi.SetBg) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Edit ${fee.installmentName}", style = MaterialTheme.typography.subtitle1)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedTextField(paidText.value, { paidText.value = it }, label = { Text("Paid") }, modifier = Modifier.width(120.dp))
                                OutlinedTextField(concessionText.value, { concessionText.value = it }, label = { Text("Concession") }, modifier = Modifier.width(120.dp))
                                OutlinedTextField(fineText.value, { fineText.value = it }, label = { Text("Fine") }, modifier = Modifier.width(120.dp))
                                OutlinedTextField(mode.value, { mode.value = it }, label = { Text("Mode") }, modifier = Modifier.width(140.dp))
                                OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Notes") }, modifier = Modifier.weight(1f))
                            }
                            Row {
                                // Unreadable text keeps the record's amount, and a negative value
                                // becomes 0. For example, "-50" saves 0.0 and "abc" keeps the
                                // stored amount.
                                Button(onClick = {
                                    val paid = paidText.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: fee.paidAmount
                                    scope.launch {
                                        saveFeeEdit(
                                            fee, paid, schoolId, authToken, concessionText, fineText, mode, notes, editing,
                                            scope, className, section, srNo, onChanged, loading, templates, fees
                                        )
                                        // A record still in editing after saveFeeEdit returns is
                                        // treated as a failed save. A cleared state blanks the
                                        // message.
                                        status.value = if (editing.value != null) "Edit not saved." else ""
                                    }
                                }) { Text("Save") }
                                TextButton(onClick = { editing.value = null }) { Text("Cancel") }
                            }
                        }
                    }
                }
                deleting.value?.let { fee ->
                    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp), backgroundColor = FeeUi.OverdueBg) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Delete the payment ${fee.installmentName} of ${FeeUi.rs(fee.paidAmount)}?",
                                modifier = Modifier.weight(1f)
                            )
                            Button(onClick = {
                                scope.launch {
                                    deleteFee(
                                        schoolId, authToken, fee, deleting, scope, className, section, srNo,
                                        onChanged, loading, templates, fees
                                    )
                                    // Same rule as Save: a record still in deleting after the call
                                    // counts as a failed delete.
                                    status.value = if (deleting.value != null) "Delete failed." else ""
                                }
                            }) { Text("Delete") }
                            TextButton(onClick = { deleting.value = null }) { Text("Cancel") }
                        }
                    }
                }

                // Hidden while loading, so the message does not flash before the first load ends.
                if (fees.value.isEmpty() && !loading.value) Text("No payments yet.", color = FeeUi.TextSecondary)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(fees.value) { fee ->
                        Card(Modifier.fillMaxWidth(), elevation = 1.dp) {
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // A payment with a blank receipt number shows one generated
                                    // from its payment time in this label.
                                    Text(
                                        "${fee.installmentName}  ·  ${fee.receiptNo.ifBlank { FeeErp.generateReceiptNo(FeeErp.paymentMillis(fee)) }}" +
                                            "  ·  ${FeeErp.formatDate(FeeErp.paymentMillis(fee))}",
                                        color = FeeUi.TextPrimary
                                    )
                                    Text(
                                        "Total ${FeeUi.rs(fee.totalAmount)}  Paid ${FeeUi.rs(fee.paidAmount)}" +
                                            "  Concession ${FeeUi.rs(fee.concessionAmount)}  Fine ${FeeUi.rs(fee.fineAmount)}" +
                                            "  Remaining ${FeeUi.rs(FeeErp.pendingOf(fee))}" +
                                            "  Due ${fee.dueDate.ifBlank { "-" }}  Mode ${fee.paymentMode.ifBlank { "-" }}",
                                        color = FeeUi.TextSecondary,
                                        style = MaterialTheme.typography.body2
                                    )
                                }
                                // Opening an edit closes any delete card and seeds the fields from
                                // this record, so the two cards never show together.
                                TextButton(onClick = {
                                    deleting.value = null
                                    paidText.value = fee.paidAmount.toString()
                                    concessionText.value = fee.concessionAmount.toString()
                                    fineText.value = fee.fineAmount.toString()
                                    mode.value = fee.paymentMode
                                    notes.value = fee.notes
                                    editing.value = fee
                                }) { Text("Edit") }
                                // Likewise, starting a delete closes any open edit.
                                TextButton(onClick = { editing.value = null; deleting.value = fee }) { Text("Delete") }
                                // The receipt also gets the current template and payment states
                                // along with this record.
                                TextButton(onClick = {
                                    scope.launch { openFeeReceipt(schoolId, authToken, student, fee, templates, fees) }
                                }) { Text("Receipt") }
                            }
                        }
                    }
                }
            }
        }
    }
}
