/*
 * Computes each student's fee figures from the school's fee templates and payment records, and
 * shows them on the Fees Management screen, where payments are added and ledgers opened. The
 * screen loads the class-section pairs, every template and every payment once per school and
 * token, then loads students when a section is picked. buildFeeCardSummaries turns the three lists
 * into one summary per student key and is recomputed only when one of the lists changes. Saving a
 * payment or changing the ledger reloads that student's templates and payments, splices them into
 * the school-wide lists through applyStudentFees, and writes the new figures to the parent view.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.FeeErp
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The key of a student's fee card summary: class, section and SR number. */
internal fun studentFeeKey(student: Student): String =
    "${student.classes.orEmpty()}|${student.section.orEmpty()}|${student.srNo.orEmpty()}"

/**
 * Built in the same field order and with the same separator as studentFeeKey, so a payment and its
 * student produce equal strings. Grouping in buildFeeCardSummaries and the replacement in
 * applyStudentFees both depend on that match, so changing one format without the other leaves
 * every card without payments.
 */
internal fun feeKey(fee: FeeRecord): String = "${fee.className}|${fee.section}|${fee.srNo}"

/**
 * One student's figures from the templates of the class and section and the student's payments.
 * Each template is owed its amount plus the fines, less the concessions and payments made under its
 * name (case ignored); a payment under another name counts with its own remaining. A template or
 * payment with something left and a past due date is overdue.
 */
internal fun feeCardSummary(templates: List<FeeTemplate>, fees: List<FeeRecord>): DesktopFeeCardSummary {
    // The set total is the plain sum of template amounts; fines and concessions never enter it,
    // only the pending figure.
    val setTotal = templates.sumOf { it.amount }
    // Every payment counts towards paid, including those whose name matches no template.
    val paid = fees.sumOf { it.paidAmount }
    val overdue = ArrayList<Pair<String, Int>>()
    var pending = 0.0
    templates.forEach { template ->
        val name = template.feeName.trim()
        // Both names are trimmed and compared without case, so " Term 1" and "term 1" are the same
        // fee.
        val forName = fees.filter { it.installmentName.trim().equals(name, ignoreCase = true) }
        // Example: amount 5000, fines 200, concessions 500 and payments 3000 leave 1700.
        // Overpaying a fee gives a negative figure, which is clamped to 0 so the surplus never
        // lowers another fee's pending. A template with no payments counts its full amount.
        val left = (template.amount + forName.sumOf { it.fineAmount } - forName.sumOf { it.concessionAmount } -
            forName.sumOf { it.paidAmount }).coerceAtLeast(0.0)
        pending += left
        // A positive day count means the due date has passed; a fee that is fully paid is never
        // listed as overdue, however late it is.
        val days = FeeErp.overdueDays(template.dueDate)
        if (left > 0 && days > 0) overdue += name to days
    }
    // Payments under a name no template has: the newest of each name tells what is left.
    fees.filter { fee -> templates.none { it.feeName.trim().equals(fee.installmentName.trim(), ignoreCase = true) } }
        .groupBy { it.installmentName.trim().lowercase() }
        .values.forEach { sameName ->
            val latest = sameName.maxBy { FeeErp.paymentMillis(it) }
            val left = FeeErp.pendingOf(latest)
            pending += left
            val days = FeeErp.overdueDays(latest.dueDate)
            if (left > 0 && days > 0) overdue += latest.installmentName.trim() to days
        }
    // lastPayment is null only when the student has no payments, and that case shows a paid line
    // without a count or date.
    val lastPayment = fees.maxOfOrNull { FeeErp.paymentMillis(it) }
    return DesktopFeeCardSummary(
        setFeesLine = if (templates.isEmpty()) "Set Fees: not set" else "Set Fees: ${FeeUi.rs(setTotal)} (${templates.size})",
        paidHistoryLine = if (lastPayment == null) "Paid: ${FeeUi.rs(0.0)}"
        else "Paid: ${FeeUi.rs(paid)} in ${fees.size} payment(s), last ${FeeErp.formatDate(lastPayment)}",
        pendingLine = "Pending: ${FeeUi.rs(pending)}",
        hasOverdue = overdue.isNotEmpty(),
        overdueInstallmentsLine = if (overdue.isEmpty()) "" else "Overdue: " + overdue.joinToString { "${it.first} (${it.second} days)" },
        setTotal = setTotal,
        paid = paid,
        pending = pending,
        overdueDays = overdue.maxOfOrNull { it.second } ?: 0
    )
}

/** The card summary of each student, keyed by studentFeeKey, from the school's templates and fees. */
internal fun buildFeeCardSummaries(
    students: List<Student>,
    templates: List<FeeTemplate>,
    fees: List<FeeRecord>
): Map<String, DesktopFeeCardSummary> {
    // Templates are keyed by class and section only, so every student of a section shares the same
    // template list.
    val templatesBySection = templates.groupBy { "${it.className}|${it.section}" }
    val feesByStudent = fees.groupBy(::feeKey)
    // Two students with the same class, section and SR number produce the same key; associate
    // keeps one entry, and both would get the same figures anyway.
    return students.associate { student ->
        val key = studentFeeKey(student)
        key to feeCardSummary(
            templatesBySection["${student.classes.orEmpty()}|${student.section.orEmpty()}"].orEmpty(),
            feesByStudent[key].orEmpty()
        )
    }
}

/** Records a new payment of the student from the Add Payment dialog, with its receipt number. */
internal suspend fun savePayment(schoolId: String, authToken: String, student: Student, draft: AddPaymentDraft): Boolean {
    // The same instant feeds both the receipt number and the payment date, so the two always
    // agree.
    val now = System.currentTimeMillis()
    val fee = FeeRecord(
        schoolId = schoolId,
        srNo = student.srNo.orEmpty(),
        className = student.classes.orEmpty(),
        section = student.section.orEmpty(),
        installmentName = draft.installmentName.trim(),
        totalAmount = draft.totalAmount,
        paidAmount = draft.paidAmount,
        dueDate = draft.dueDate.trim(),
        paymentMode = draft.paymentMode.trim(),
        notes = draft.notes.trim(),
        receiptNo = FeeErp.generateReceiptNo(now),
        concessionAmount = draft.concessionAmount,
        fineAmount = draft.fineAmount,
        paymentDate = now
    )
    // Returns whatever the remote upsert reports. The caller treats false as "not saved" and keeps
    // the dialog open.
    return FeeDataSync.upsertFeeRemote(schoolId, authToken, fee)
}

/** Fees Management: class, section and search; one fee card per student with Add Payment and Ledger. */
@Composable
internal fun FeesManagementScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    // All screen state lives in these remembered holders. The lists stay in place across
    // recompositions and are replaced as a whole, never mutated, so that the summary cache below
    // notices each change.
    val scope = rememberCoroutineScope()
    val pairs = remember { mutableStateOf<List<StudentDataSync.ClassSectionKey>>(emptyList()) }
    val className = remember { mutableStateOf<String?>(null) }
    val section = remember { mutableStateOf<String?>(null) }
    val students = remember { mutableStateOf<List<Student>>(emptyList()) }
    val allTemplates = remember { mutableStateOf<List<FeeTemplate>>(emptyList()) }
    val allFees = remember { mutableStateOf<List<FeeRecord>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val searchBy = remember { mutableStateOf(FeesSearchFilter.StudentName) }
    val query = remember { mutableStateOf("") }
    val paymentFor = remember { mutableStateOf<Student?>(null) }
    val ledgerFor = remember { mutableStateOf<Student?>(null) }

    // Runs again only if the school or token changes. Templates and fees are fetched one after the
    // other, and the spinner stays on until both have arrived.
    LaunchedEffect(schoolId, authToken) {
        loading.value = true
        pairs.value = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
        allTemplates.value = withContext(Dispatchers.IO) { FeeTemplateDataSync.getAllTemplates(schoolId, authToken) }
        allFees.value = withContext(Dispatchers.IO) { FeeDataSync.getAllFees(schoolId, authToken) }
        loading.value = false
        // The status message is set only when no class-section pairs were found; a successful load
        // leaves any earlier message in place.
        if (pairs.value.isEmpty()) status.value = "No classes found."
    }

    // The student's reloaded templates and payments replace theirs in the school lists, so the card
    // is rebuilt; after a change the parent app's fee summary is written with the card's figures.
    fun applyStudentFees(student: Student, templates: List<FeeTemplate>, fees: List<FeeRecord>, changed: Boolean) {
        val sectionKey = "${student.classes.orEmpty()}|${student.section.orEmpty()}"
        allTemplates.value = allTemplates.value.filterNot { "${it.className}|${it.section}" == sectionKey } + templates
        allFees.value = allFees.value.filterNot { feeKey(it) == studentFeeKey(student) } + fees
        if (!changed) return
        val summary = feeCardSummary(templates, fees)
        // The first record of the reloaded list, as it is ordered, supplies the installment name
        // and due date sent to the parent view. An empty list sends empty strings.
        val latest = fees.firstOrNull()
        // The parent-view write is started and not awaited, so the card updates before the write
        // finishes.
        scope.launch {
            DesktopParentViewHelper.writeParentViewFees(
                schoolId, authToken, student.srNo.orEmpty(), summary.setTotal, summary.paid, summary.pending,
                summary.overdueDays, latest?.installmentName.orEmpty(), latest?.dueDate.orEmpty()
            )
        }
    }

    // Remembered so that the same lambda instances reach every item across recompositions.
    val onAddPayment = remember { { student: Student -> paymentFor.value = student } }
    val onOpenLedger = remember { { student: Student -> ledgerFor.value = student } }
    // Recomputed on every composition. A blank query shows everyone, while a student whose
    // searched field is null never matches a non-blank query.
    val shown = students.value.filter { student ->
        val text = query.value.trim()
        val field = when (searchBy.value) {
            FeesSearchFilter.StudentName -> student.studentName
            FeesSearchFilter.FatherName -> student.fatherName
            FeesSearchFilter.SrNo -> student.srNo
            FeesSearchFilter.MobileNo -> student.mobileNo
        }
        text.isEmpty() || field.orEmpty().contains(text, ignoreCase = true)
    }
    // Rebuilt only when the students, templates or fees value changes. The search filter does not
    // trigger a rebuild because summaries are looked up by key.
    val summaryMap = remember(students.value, allTemplates.value, allFees.value) {
        buildFeeCardSummaries(students.value, allTemplates.value, allFees.value)
    }

    ScreenFrame("Fees Management", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking a class clears the student list at once. The trailing lambda receives the
            // picked section and loads that section's students.
            ClassSectionPickers(pairs.value, className, section, onClassPicked = { students.value = emptyList() }) {
                // The class is read at the moment of the pick, so the request uses the class that
                // was shown when the section was chosen.
                val chosenClass = className.value.orEmpty()
                scope.launch {
                    loading.value = true
                    students.value = StudentDataSync.getStudents(schoolId, chosenClass, it, authToken)
                    loading.value = false
                    status.value = if (students.value.isEmpty()) "No students in $chosenClass-$it." else ""
                }
            }
            Spacer(Modifier.width(12.dp))
            // The chosen label is mapped back to its enum entry; the options are built from those
            // same labels.
            PickerField("Search by", searchBy.value.label, FeesSearchFilter.entries.map { it.label }) { label ->
                searchBy.value = FeesSearchFilter.entries.first { it.label == label }
            }
            Spacer(Modifier.width(12.dp))
            OutlinedTextField(query.value, { query.value = it }, label = { Text("Search") }, singleLine = true)
            Spacer(Modifier.width(12.dp))
            if (loading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        if (status.value.isNotBlank()) Text(status.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
        Spacer(Modifier.height(8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each item is built by StudentFeeItem for an index into the filtered list, and the
            // card figures are looked up in summaryMap.
            items(shown.size) { index ->
                StudentFeeItem(shown, onAddPayment, onOpenLedger, summaryMap)(this, index)
            }
        }
    }

    // The dialog exists only while a student is set. Closing it drops its remembered fields, so
    // every opening starts empty.
    paymentFor.value?.let { student ->
        AddPaymentDialog(
            student = student,
            templates = allTemplates.value.filter { it.className == student.classes.orEmpty() && it.section == student.section.orEmpty() },
            fees = allFees.value.filter { feeKey(it) == studentFeeKey(student) },
            onDismiss = { paymentFor.value = null },
            onSave = { draft ->
                scope.launch {
                    // On success the dialog closes and the student's data is reloaded with changed
                    // set to true, which rebuilds the card and writes the parent view. The two
                    // fresh list states passed to reloadLedger are not kept by this screen.
                    if (savePayment(schoolId, authToken, student, draft)) {
                        paymentFor.value = null
                        status.value = ""
                        reloadLedger(
                            scope, schoolId, student.classes.orEmpty(), student.section.orEmpty(), authToken, student.srNo,
                            { t, f -> applyStudentFees(student, t, f, changed = true) },
                            loading, mutableStateOf(emptyList()), mutableStateOf(emptyList())
                        )
                    } else {
                        status.value = "Payment not saved."
                    }
                }
            }
        )
    }
    // Opening the ledger refreshes the cache only, and the parent view is written only when the
    // ledger reports a change.
    ledgerFor.value?.let { student ->
        FeeLedgerDialog(
            schoolId = schoolId,
            authToken = authToken,
            student = student,
            onLoaded = { t, f -> applyStudentFees(student, t, f, changed = false) },
            onChanged = { t, f -> applyStudentFees(student, t, f, changed = true) },
            onDismiss = { ledgerFor.value = null }
        )
    }
}

/** One student's fee card: details, the summary lines, an overdue badge, Add Payment and Ledger. */
@Composable
internal fun StudentFeeTargetCard(
    student: Student,
    onAddPayment: () -> Unit,
    onOpenLedger: () -> Unit,
    summary: DesktopFeeCardSummary?
) {
    Card(Modifier.fillMaxWidth(), border = BorderStroke(1.dp, FeeUi.CardStroke), elevation = 0.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(student.studentName.orEmpty(), style = MaterialTheme.typography.subtitle1, color = FeeUi.TextPrimary)
                Text(
                    "SR ${student.srNo.orEmpty()} · Class ${student.classes.orEmpty()}-${student.section.orEmpty()}" +
                        " · Father ${student.fatherName.orEmpty()} · Mobile ${student.mobileNo.orEmpty()}",
                    style = MaterialTheme.typography.body2,
                    color = FeeUi.TextSecondary
                )
                // Without a summary the card shows just the details and the two buttons.
                if (summary != null) {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FeeChip(summary.setFeesLine, FeeUi.Set, FeeUi.SetBg)
                        FeeChip(summary.paidHistoryLine, FeeUi.Paid, FeeUi.PaidBg)
                        FeeChip(summary.pendingLine, FeeUi.Pending, FeeUi.PendingBg)
                    }
                    // The overdue chip sits on its own line below the three figure chips, shown
                    // only when some fee is overdue.
                    if (summary.hasOverdue) {
                        Box(Modifier.padding(top = 6.dp)) { FeeChip(summary.overdueInstallmentsLine, FeeUi.Overdue, FeeUi.OverdueBg) }
                    }
                }
            }
            Button(onClick = onAddPayment) { Text("Add Payment") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onOpenLedger) { Text("Ledger") }
        }
    }
}

/**
 * The background is applied before the padding, so the rounded colour also fills the padding
 * around the text.
 */
@Composable
private fun FeeChip(text: String, color: Color, background: Color) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.body2,
        modifier = Modifier.background(background, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * A new payment of the student. Picking a set fee fills its name, due date, mode and what is left of
 * it after the payments made under its name.
 */
@Composable
private fun AddPaymentDialog(
    student: Student,
    templates: List<FeeTemplate>,
    fees: List<FeeRecord>,
    onDismiss: () -> Unit,
    onSave: (AddPaymentDraft) -> Unit
) {
    // The fields are held as raw text and parsed only on Save, so partly typed numbers stay
    // editable.
    val installment = remember { mutableStateOf("") }
    val total = remember { mutableStateOf("") }
    val paid = remember { mutableStateOf("") }
    val dueDate = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("Cash") }
    val notes = remember { mutableStateOf("") }
    val concession = remember { mutableStateOf("") }
    val fine = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Payment · ${student.studentName.orEmpty()}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (templates.isNotEmpty()) {
                    PickerField("Set fee", null, templates.map { it.feeName }) { name ->
                        val template = templates.first { it.feeName == name }
                        // What has already been paid under the chosen fee is matched the same way
                        // as on the card, trimmed and without case.
                        val paidForName = fees.filter { it.installmentName.trim().equals(name.trim(), ignoreCase = true) }
                            .sumOf { it.paidAmount }
                        installment.value = name
                        // Only payments are deducted here, not fines or concessions. Example: an
                        // amount of 5000 with 3000 already paid fills "2000.0"; overpayment fills
                        // "0.0".
                        total.value = (template.amount - paidForName).coerceAtLeast(0.0).toString()
                        dueDate.value = template.dueDate
                        // A template without a payment mode leaves the current mode as it is,
                        // which is "Cash" by default.
                        if (template.paymentMode.isNotBlank()) mode.value = template.paymentMode
                    }
                }
                OutlinedTextField(installment.value, { installment.value = it }, label = { Text("Fee name") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(total.value, { total.value = it }, label = { Text("Total") }, singleLine = true, modifier = Modifier.width(130.dp))
                    OutlinedTextField(paid.value, { paid.value = it }, label = { Text("Paid") }, singleLine = true, modifier = Modifier.width(130.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(concession.value, { concession.value = it }, label = { Text("Concession") }, singleLine = true, modifier = Modifier.width(130.dp))
                    OutlinedTextField(fine.value, { fine.value = it }, label = { Text("Fine") }, singleLine = true, modifier = Modifier.width(130.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(dueDate.value, { dueDate.value = it }, label = { Text("Due date (dd-MM-yyyy)") }, singleLine = true, modifier = Modifier.width(200.dp))
                    OutlinedTextField(mode.value, { mode.value = it }, label = { Text("Mode") }, singleLine = true, modifier = Modifier.width(130.dp))
                }
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Notes") })
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colors.error)
            }
        },
        confirmButton = {
            Button(onClick = {
                val paidAmount = paid.value.toDoubleOrNull()
                if (installment.value.isBlank() || paidAmount == null) {
                    // Saving needs a fee name and a paid amount that parses as a number; otherwise
                    // this message appears and the dialog stays open.
                    error.value = "Enter the fee name and the paid amount."
                } else {
                    // A blank or unparseable total falls back to the paid amount. Concession and
                    // fine become 0 when unparseable and are clamped at 0, so a fine of "-50" is
                    // saved as 0. Closing the dialog is left to the caller.
                    onSave(
                        AddPaymentDraft(
                            installmentName = installment.value,
                            totalAmount = total.value.toDoubleOrNull() ?: paidAmount,
                            paidAmount = paidAmount,
                            dueDate = dueDate.value,
                            paymentMode = mode.value,
                            notes = notes.value,
                            concessionAmount = concession.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0,
                            fineAmount = fine.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
                        )
                    )
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
