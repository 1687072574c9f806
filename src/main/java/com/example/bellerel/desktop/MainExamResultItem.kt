/*
 * Draws one exam result as a clickable card in a lazy list and outlines it in the theme's primary
 * colour when it is the selected exam. The MutableState holders come from the caller and are
 * passed on unchanged to MainExamClickAction, which builds the card's click handler, so the
 * selection and dialog state stay shared with the rest of the screen.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * hasUnsavedChanges is a plain value, so a new instance is needed for the card to see a changed
 * flag.
 */
class MainExamResultItem(
    private val items: List<MainExamModel>,
    private val hasUnsavedChanges: Boolean,
    private val selectedExam: MutableState<MainExamModel?>,
    private val selectedSubject: MutableState<String?>,
    private val pendingLocalChange: MutableState<LocalChangeRequest?>,
    private val showUnsavedDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val exam = items[index]
        // Reading the state in composition makes the card recompose when the selection changes.
        val currentSelectedExam = selectedExam.value
        // Matching needs both key and resultName, so results that share a key are highlighted
        // separately.
        val isSelected = exam.key == currentSelectedExam?.key &&
            exam.resultName == currentSelectedExam?.resultName
        // The click action is rebuilt only when hasUnsavedChanges or the exam changes, so it
        // reflects the current unsaved state.
        val onClick = remember(hasUnsavedChanges, exam) {
            MainExamClickAction(
                exam = exam,
                selectedExam = selectedExam,
                selectedSubject = selectedSubject,
                hasUnsavedChanges = hasUnsavedChanges,
                pendingLocalChange = pendingLocalChange,
                showUnsavedDialog = showUnsavedDialog
            )
        }
        // The fixed 220dp width keeps cards equal regardless of content length.
        Card(
            modifier = Modifier
                .width(220.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            backgroundColor = Color.White,
            elevation = 0.dp,
            border = BorderStroke(
                1.dp,
                if (isSelected) MaterialTheme.colors.primary else FeeUi.CardStroke
            )
        ) {
            MainExamCardContent(exam)
        }
    }
}
