/*
 * Builds an updated copy of a fee record from the edit form's text states and the paid amount,
 * then saves it remotely through FeeDataSync. When the save succeeds, it closes the editor and
 * reloads the ledger into the shared states. The form states are read once, at call time.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import kotlinx.coroutines.CoroutineScope

/**
 * paid is stored exactly as given, with no clamping, unlike concession and fine, which are parsed
 * from text.
 */
internal suspend fun saveFeeEdit(
    fee: FeeRecord,
    paid: Double,
    schoolId: String,
    authToken: String,
    concessionText: MutableState<String>,
    fineText: MutableState<String>,
    mode: MutableState<String>,
    notes: MutableState<String>,
    editing: MutableState<FeeRecord?>,
    scope: CoroutineScope,
    className: String,
    section: String,
    srNo: String?,
    onChanged: (List<FeeTemplate>, List<FeeRecord>) -> Unit,
    loading: MutableState<Boolean>,
    templates: MutableState<List<FeeTemplate>>,
    fees: MutableState<List<FeeRecord>>
) {
    // Blank or non-numeric text counts as 0.0, and negatives are clamped, e.g. "-5" gives 0.0 and
    // "12.5" stays 12.5.
    val concession = concessionText.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
    val fine = fineText.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
    // Notes are trimmed, so "  late " is stored as "late", and updatedAt takes the current
    // wall-clock time in milliseconds.
    val updatedFee = fee.copy(
        paidAmount = paid,
        paymentMode = mode.value,
        notes = notes.value.trim(),
        concessionAmount = concession,
        fineAmount = fine,
        updatedAt = System.currentTimeMillis()
    )
    // Only a successful remote save closes the editor and reloads the ledger; on failure the edit
    // state stays as entered.
    val remoteSaved = FeeDataSync.upsertFeeRemote(schoolId, authToken, updatedFee)
    if (remoteSaved) {
        editing.value = null
        reloadLedger(
            scope = scope,
            schoolId = schoolId,
            className = className,
            section = section,
            authToken = authToken,
            srNo = srNo,
            onChanged = onChanged,
            loading = loading,
            templates = templates,
            fees = fees
        )
    }
}
