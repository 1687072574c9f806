/*
 * Deletes a fee template through FeeTemplateDataSync, removing it from the local list only when
 * that call returns true.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.FeeTemplate

internal suspend fun deleteTemplateAndReload(
    schoolId: String,
    authToken: String,
    template: FeeTemplate,
    templates: SnapshotStateList<FeeTemplate>,
    pendingDeleteTemplate: MutableState<FeeTemplate?>
) {
    val deleted = FeeTemplateDataSync.deleteTemplate(schoolId, authToken, template)
    if (deleted) {
        templates.remove(template)
    }
    // Runs whether or not the delete succeeded, so the pending delete is always cleared.
    pendingDeleteTemplate.value = null
}
