/*
 * Saves a new fee template with the same upsert call used for edits; if it succeeds, closes the
 * add dialog and reloads the list for the current class and section.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.FeeTemplate
import kotlinx.coroutines.CoroutineScope

internal suspend fun upsertTemplateAndReload(
    schoolId: String,
    authToken: String,
    template: FeeTemplate,
    showAddDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    className: MutableState<String>,
    sectionName: MutableState<String>,
    templates: SnapshotStateList<FeeTemplate>,
    isLoading: MutableState<Boolean>
) {
    val ok = FeeTemplateDataSync.upsertTemplate(schoolId, authToken, template)
    // A failed save leaves the dialog open and the templates unchanged.
    if (ok) {
        showAddDialog.value = false
        loadTemplates(scope, className, sectionName, schoolId, authToken, templates, isLoading)
    }
}
