/*
 * Runs the staff salary screen. reloadStaffSalary fills three states: the staff list, a structure
 * per staff id, and the payslips per staff id. Each card shows gross, deductions and net, worked
 * out from the structure, plus one row per payslip. Three nullable states pick the open dialog:
 * structureStaff for the structure form, generateStaff for a new payslip, and deleting for the
 * delete confirmation. Each form turns its text fields into a StaffSalaryStructure or StaffPayslip
 * and passes it, with the dialog's error state, to a save-and-reload helper. On failure the
 * helper's false result puts an error in the dialog; the message line shows PDF and delete
 * outcomes.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.SalaryErp
import com.example.eschoolrpg.shared.StaffPayslip
import com.example.eschoolrpg.shared.StaffSalaryStructure
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Staff salary: each member's structure and payslips; a structure dialog, a payslip dialog, and
 * per payslip its PDF and delete.
 */
@Composable
internal fun StaffSalaryScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val staffList = remember { mutableStateOf<List<DesktopStaff>>(emptyList()) }
    val structures = remember { mutableStateOf<Map<String, StaffSalaryStructure>>(emptyMap()) }
    val payslips = remember { mutableStateOf<Map<String, List<StaffPayslip>>>(emptyMap()) }
    val structureStaff = remember { mutableStateOf<DesktopStaff?>(null) }
    val generateStaff = remember { mutableStateOf<DesktopStaff?>(null) }
    var deleting by remember { mutableStateOf<StaffPayslip?>(null) }
    var message by remember { mutableStateOf("") }
    // The same reload lambda serves the first load and the reload after a delete; it captures the
    // scope and the three data states.
    val reload = { reloadStaffSalary(scope, schoolId, authToken, isLoading, staffList, structures, payslips) }

    // Keying on schoolId and authToken runs the load again when either changes.
    LaunchedEffect(schoolId, authToken) { reload() }

    ScreenFrame("Staff Salary", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Staff: ${staffList.value.size}", style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
            if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colors.primary)
        if (!isLoading.value && staffList.value.isEmpty()) Text("No staff yet. Add staff in Teacher Management.")
        LazyColumn(Modifier.fillMaxWidth()) {
            items(staffList.value) { staff ->
                val id = staff.id.orEmpty()
                val structure = structures.value[id]
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 2.dp) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(staff.name.orEmpty(), style = MaterialTheme.typography.h6)
                                Text(staff.designation.orEmpty(), color = Color.Gray)
                                // Net is fullGross minus statutory, with a floor of zero: gross
                                // 20000 and deductions 25000 show "Net Rs 0.00".
                                Text(
                                    if (structure == null) "No salary structure"
                                    else "Gross ${rupees(SalaryErp.fullGross(structure))}  ·  Deductions ${rupees(SalaryErp.statutory(structure))}" +
                                        "  ·  Net ${rupees((SalaryErp.fullGross(structure) - SalaryErp.statutory(structure)).coerceAtLeast(0.0))}"
                                )
                            }
                            TextButton(onClick = { structureStaff.value = staff }) { Text("Salary Structure") }
                            TextButton(onClick = { generateStaff.value = staff }) { Text("Generate Payslip") }
                        }
                        // A member with no payslip entry gets an empty list and no rows.
                        payslips.value[id].orEmpty().forEach { slip ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${SalaryErp.formatMonthLabel(slip.month)}  ·  ${slip.payslipNo}  ·  Net ${rupees(SalaryErp.netPayable(slip))}" +
                                        "  ·  Paid ${rupees(slip.paidAmount)}  ·  ${SalaryErp.statusOf(slip)}",
                                    modifier = Modifier.weight(1f)
                                )
                                TextButton(onClick = {
                                    scope.launch {
                                        // A written file sets the message to its path; a null
                                        // result sets "", which hides the message line; an
                                        // exception shows its message.
                                        message = runCatching { PayslipPdf.createAndOpen(schoolId, authToken, staff, slip) }
                                            .fold({ file -> file?.let { "Payslip saved: ${it.absolutePath}" } ?: "" }, { "Could not write the payslip PDF: ${it.message}" })
                                    }
                                }) { Text("PDF") }
                                // This only opens the confirmation; the delete itself runs from
                                // the dialog's confirm button.
                                TextButton(onClick = { deleting = slip }) { Text("Delete", color = MaterialTheme.colors.error) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while structureStaff is non-null, and dismissing it clears the state.
    structureStaff.value?.let { staff ->
        StructureDialog(staff, structures.value[staff.id.orEmpty()], onDismiss = { structureStaff.value = null }) { updated, error ->
            scope.launch {
                // Success clears the screen message; failure writes the text into the dialog's own
                // error state, which the dialog shows under its fields.
                if (saveStructureAndReload(schoolId, authToken, updated, structureStaff, scope, isLoading, staffList, structures, payslips)) {
                    message = ""
                } else {
                    error.value = "Could not save the salary structure."
                }
            }
        }
    }
    // This follows the same pattern as the structure dialog, driven by generateStaff and
    // savePayslipAndReload.
    generateStaff.value?.let { staff ->
        PayslipDialog(staff, structures.value[staff.id.orEmpty()], onDismiss = { generateStaff.value = null }) { slip, error ->
            scope.launch {
                if (savePayslipAndReload(schoolId, authToken, slip, generateStaff, scope, isLoading, staffList, structures, payslips)) {
                    message = ""
                } else {
                    error.value = "Could not save the payslip."
                }
            }
        }
    }
    // deleting is cleared before the coroutine starts, so the dialog closes at once; the reload
    // then runs whether or not the delete succeeded.
    deleting?.let { slip ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete payslip") },
            text = { Text("Delete payslip ${slip.payslipNo} of ${SalaryErp.formatMonthLabel(slip.month)}?") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        // deletePayslip's Boolean result picks which message is shown.
                        message = if (SalaryDataSync.deletePayslip(schoolId, authToken, slip)) "Payslip deleted."
                        else "Could not delete the payslip."
                        reload()
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun StructureDialog(
    staff: DesktopStaff,
    current: StaffSalaryStructure?,
    onDismiss: () -> Unit,
    onSave: (StaffSalaryStructure, MutableState<String?>) -> Unit
) {
    // With no saved structure, a blank one carrying this staff id is used; copy keeps any base
    // fields that are not edited here.
    val base = current ?: StaffSalaryStructure(staffId = staff.id.orEmpty())
    // The fields are keyed on staff, so opening the dialog for another member rebuilds them;
    // mapValues on a linkedMapOf keeps insertion order, and FieldGrid lays the fields out in that
    // order.
    val fields = remember(staff) {
        linkedMapOf(
            "Basic" to amountText(base.basic), "HRA" to amountText(base.hra), "Transport" to amountText(base.transport),
            "Other allowance" to amountText(base.otherAllowance), "PF" to amountText(base.pf), "ESI" to amountText(base.esi),
            "Tax" to amountText(base.tax), "Other deduction" to amountText(base.otherDeduction),
            "Effective from (yyyy-MM)" to base.effectiveFrom, "Notes" to base.notes
        ).mapValues { mutableStateOf(it.value) }
    }
    // The error state is handed to onSave with the edited structure, so the caller can write a
    // failure into it.
    val error = remember(staff) { mutableStateOf<String?>(null) }
    // getValue throws if a label is not a key, so the labels here and in the map must match
    // exactly.
    fun text(label: String) = fields.getValue(label).value.trim()
    // Blank or unparsable text counts as 0.0: "1500" gives 1500.0 and "abc" gives 0.0.
    fun amount(label: String) = text(label).toDoubleOrNull() ?: 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Salary Structure: ${staff.name.orEmpty()}") },
        text = {
            Column {
                FieldGrid(fields)
                error.value?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    base.copy(
                        staffId = staff.id.orEmpty(), basic = amount("Basic"), hra = amount("HRA"),
                        transport = amount("Transport"), otherAllowance = amount("Other allowance"), pf = amount("PF"),
                        esi = amount("ESI"), tax = amount("Tax"), otherDeduction = amount("Other deduction"),
                        effectiveFrom = text("Effective from (yyyy-MM)"), notes = text("Notes")
                    ),
                    error
                )
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun PayslipDialog(
    staff: DesktopStaff,
    structure: StaffSalaryStructure?,
    onDismiss: () -> Unit,
    onSave: (StaffPayslip, MutableState<String?>) -> Unit
) {
    // With no structure, a default StaffSalaryStructure is used only to prefill the amounts.
    val base = structure ?: StaffSalaryStructure()
    // The month defaults to the current yyyy-MM, formatted in the English locale, and working and
    // paid days both default to 30.
    val fields = remember(staff) {
        linkedMapOf(
            "Month (yyyy-MM)" to SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(Date()), "Working days" to "30",
            "Paid days" to "30", "Basic" to amountText(base.basic), "HRA" to amountText(base.hra),
            "Transport" to amountText(base.transport), "Other allowance" to amountText(base.otherAllowance), "Bonus" to "",
            "PF" to amountText(base.pf), "ESI" to amountText(base.esi), "Tax" to amountText(base.tax),
            "Other deduction" to amountText(base.otherDeduction), "Advance" to "", "Fine" to "", "Concession" to "",
            "Paid amount" to "", "Payment mode" to "Cash", "Notes" to ""
        ).mapValues { mutableStateOf(it.value) }
    }
    val error = remember(staff) { mutableStateOf<String?>(null) }
    fun text(label: String) = fields.getValue(label).value.trim()
    fun amount(label: String) = text(label).toDoubleOrNull() ?: 0.0
    // The slip is rebuilt from the field text on every recomposition, so the totals line below
    // follows each keystroke; unparsable day counts become 0.
    val slip = StaffPayslip(
        staffId = staff.id.orEmpty(), staffName = staff.name.orEmpty(), designation = staff.designation.orEmpty(),
        mobile = staff.mobileNo.orEmpty(), month = text("Month (yyyy-MM)"),
        workingDays = text("Working days").toIntOrNull() ?: 0, paidDays = text("Paid days").toIntOrNull() ?: 0,
        basic = amount("Basic"), hra = amount("HRA"), transport = amount("Transport"),
        otherAllowance = amount("Other allowance"), pf = amount("PF"), esi = amount("ESI"), tax = amount("Tax"),
        otherDeduction = amount("Other deduction"), bonus = amount("Bonus"), advance = amount("Advance"),
        fine = amount("Fine"), concession = amount("Concession"), paidAmount = amount("Paid amount"),
        paymentMode = text("Payment mode"), notes = text("Notes")
    )
    // Save stays disabled while the month field is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Payslip: ${staff.name.orEmpty()}") },
        text = {
            Column {
                FieldGrid(fields)
                // The totals come from SalaryErp applied to the live slip, so they show what Save
                // would store.
                Text("Gross ${rupees(SalaryErp.proratedGross(slip))}  ·  Net payable ${rupees(SalaryErp.netPayable(slip))}  ·  Pending ${rupees(SalaryErp.pendingOf(slip))}")
                error.value?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = { TextButton(enabled = slip.month.isNotBlank(), onClick = { onSave(slip, error) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** The dialog's fields, three to a row. */
@Composable
private fun FieldGrid(fields: Map<String, MutableState<String>>) {
    // The fields are laid out three to a row: the payslip form's 18 fields make 6 full rows, and
    // the structure form's 10 make rows of 3, 3, 3 and 1.
    fields.entries.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, state) ->
                OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.width(160.dp))
            }
        }
    }
}

/**
 * Zero becomes an empty field, and an empty field reads back as 0.0 through amount; other values
 * use Double.toString, so 1500.0 gives "1500.0".
 */
private fun amountText(value: Double): String = if (value == 0.0) "" else value.toString()

/**
 * Two decimals come from String.format in the default locale, so 1234.5 gives "Rs 1234.50" where
 * the decimal mark is a dot.
 */
internal fun rupees(value: Double): String = "Rs " + "%.2f".format(value)
