package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/**
 * Click on an exam card: with unsaved marks the switch waits behind the unsaved-changes dialog,
 * otherwise the exam and its first subject are picked at once.
 */
class MainExamClickAction(
    private val exam: MainExamModel,
    private val selectedExam: MutableState<MainExamModel?>,
    private val selectedSubject: MutableState<String?>,
    private val hasUnsavedChanges: Boolean,
    private val pendingLocalChange: MutableState<LocalChangeRequest?>,
    private val showUnsavedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val request = LocalChangeRequest.SelectExam(exam)
        if (hasUnsavedChanges) {
            pendingLocalChange.value = request
            showUnsavedDialog.value = true
        } else {
            request.applyTo(selectedExam, selectedSubject)
        }
    }
}
