/*
 * Deletes one fee record remotely through FeeDataSync and, when that succeeds, clears the
 * pending-delete state and reloads the ledger for the given class, section and srNo into the
 * shared template, fee and loading states.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import kotlinx.coroutines.CoroutineScope

/**
 * This suspends while the remote delete runs, so it must be called from a coroutine; scope is only
 * handed on to reloadLedger.
 */
internal suspend fun deleteFee(
    schoolId: String,
    authToken: String,
    fee: FeeRecord,
    deleting: MutableState<FeeRecord?>,
    scope: CoroutineScope,
    className: String,
    section: String,
    srNo: String?,
    onChanged: (List<FeeTemplate>, List<FeeRecord>) -> Unit,
    loading: MutableState<Boolean>,
    templates: MutableState<List<FeeTemplate>>,
    fees: MutableState<List<FeeRecord>>
) {
    // Only a successful remote delete clears the pending record and reloads; otherwise the local
    // lists are left untouched.
    val remoteDeleted = FeeDataSync.deleteFeeRemote(schoolId, authToken, fee)
    if (remoteDeleted) {
        deleting.value = null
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
