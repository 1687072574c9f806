/*
 * Saves an edited fee template with FeeTemplateDataSync.upsertTemplate and, on success, ends
 * editing and refetches the list via loadTemplates instead of patching it in place.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.FeeTemplate
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateTemplateAndReload(
    schoolId: String,
    authToken: String,
    updatedTemplate: FeeTemplate,
    editingTemplate: MutableState<FeeTemplate?>,
    scope: CoroutineScope,
    className: MutableState<String>,
    sectionName: MutableState<String>,
    templates: SnapshotStateList<FeeTemplate>,
    isLoading: MutableState<Boolean>
) {
    val ok = FeeTemplateDataSync.upsertTemplate(schoolId, authToken, updatedTemplate)
    // On false, editingTemplate keeps its value, so the edit stays open and the list is untouched.
    if (ok) {
        editingTemplate.value = null
        loadTemplates(scope, className, sectionName, schoolId, authToken, templates, isLoading)
    }
}
