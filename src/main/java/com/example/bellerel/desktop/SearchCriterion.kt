package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

/**
 * Private here; pairs a label with a function reading text from a Student.
 */
private data class SearchCriterion(
    val label: String,
    val valueOf: (Student) -> String,
)
