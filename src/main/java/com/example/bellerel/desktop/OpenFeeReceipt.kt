/*
 * Opens a receipt for one student's fee record by handing the current template and fee lists to
 * FeeReceiptPdf.createAndOpen, suspending until that call returns.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student

internal suspend fun openFeeReceipt(
    schoolId: String,
    authToken: String,
    student: Student,
    fee: FeeRecord,
    templates: MutableState<List<FeeTemplate>>,
    fees: MutableState<List<FeeRecord>>
) {
    // Each state's value is read once here, so the receipt gets the lists held at the moment of
    // the call.
    FeeReceiptPdf.createAndOpen(
        schoolId = schoolId,
        authToken = authToken,
        student = student,
        feeRecord = fee,
        templates = templates.value,
        fees = fees.value
    )
}
