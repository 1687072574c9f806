package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

internal class MarksChangeHandler(
    private val student: Student,
    private val maxMarks: Int?,
    private val onMarkChange: (String, String) -> Unit
) : (String) -> Unit {
    override fun invoke(input: String) {
        val cleaned = input.filter { it.isDigit() || it == '.' }
        val srNo = student.srNo
        if (srNo.isNullOrBlank()) return
        if (maxMarks != null && cleaned.isNotEmpty()) {
            // Text that does not parse as a number, such as one with several dots, is rejected.
            val numericValue = cleaned.toDoubleOrNull() ?: return
            if (numericValue > maxMarks) return
        }
        onMarkChange(srNo, cleaned)
    }
}
