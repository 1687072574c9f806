package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/** A change of the exam or subject picked on the Result screen, held back while marks are unsaved. */
sealed class LocalChangeRequest {
    abstract fun applyTo(selectedExam: MutableState<MainExamModel?>, selectedSubject: MutableState<String?>)

    /** Another exam; its first subject is picked with it. */
    data class SelectExam(val exam: MainExamModel) : LocalChangeRequest() {
        override fun applyTo(selectedExam: MutableState<MainExamModel?>, selectedSubject: MutableState<String?>) {
            selectedExam.value = exam
            selectedSubject.value = exam.subjects.orEmpty().firstOrNull()?.subjectName
        }
    }

    data class SelectSubject(val subject: String?) : LocalChangeRequest() {
        override fun applyTo(selectedExam: MutableState<MainExamModel?>, selectedSubject: MutableState<String?>) {
            selectedSubject.value = subject
        }
    }
}
